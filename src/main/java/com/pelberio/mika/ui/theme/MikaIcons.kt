/*
 * Gives Mika's screens short names for the Material rounded icons they use, so a screen asks for
 * MikaIcons.Exclaim instead of naming the Material icon.
 */
package com.pelberio.mika.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons Mika's screens use, from the Material rounded set. */
object MikaIcons {
    /**
     * Each icon is a getter with no backing field that reads the icon from Icons.Rounded on each
     * access.
     */
    val Check: ImageVector get() = Icons.Rounded.Check
    val Exclaim: ImageVector get() = Icons.Rounded.PriorityHigh
    val Search: ImageVector get() = Icons.Rounded.Search
    val close: ImageVector get() = Icons.Rounded.Close
}
