/*
 * Picks a photo grid shape from the photo count: up to three columns, with rows rounded up so the
 * last row takes the remainder.
 */
package com.pelberio.mika.ui

object PhotoGrid {
    /** 几行：[columns] 列、末行收齐；空列表 0 行。 */
    fun rows(count: Int): Int = if (count <= 0) 0 else (count + columns(count) - 1) / columns(count)

    /** 按张数定列：1→1、2→2、其余 3 列。 */
    fun columns(count: Int): Int = when {
        count > 2 -> 3
        count > 1 -> 2
        else -> 1
    }
}
