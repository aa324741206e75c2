package com.pelberio.mika.cap.phone.shell

/**
 * Whether a virtual display must follow its app's orientation, and the rotation to pull it to.
 *
 * Rotation comes from the buffer's own axes compared with the app's.
 */
object DisplayOrientation {

    /**
     * The rotation to apply to the display, 0 or 1, or null when none is needed or the sizes give
     * no orientation.
     */
    fun rotation(bufferWidth: Int, bufferHeight: Int, current: Int, appWidth: Int, appHeight: Int): Int? {
        if (appWidth <= 0 || appHeight <= 0) return null
        // Square sizes have no orientation.
        if (appWidth == appHeight || bufferWidth == bufferHeight) return null
        val horizontal = bufferWidth > bufferHeight
        // Whether the buffer, under the current rotation, is landscape.
        val rotated = if (current % 2 == 0) horizontal else !horizontal
        val wanted = appWidth > appHeight
        if (rotated == wanted) return null
        // E.g. buffer 1080x1920, current 0, app 1920x1080: the buffer is portrait and the app
        // landscape, so 1. With current 1 it returns null.
        return if (horizontal == wanted) 0 else 1
    }
}
