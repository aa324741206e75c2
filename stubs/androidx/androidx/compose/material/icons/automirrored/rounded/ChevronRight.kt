// STAND-IN for Icons.AutoMirrored.Rounded.ChevronRight, which no served material-icons artifact
// (desktop 1.7.3) has. It is the served rounded ChevronRight, drawn unmirrored.
package androidx.compose.material.icons.automirrored.rounded

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.ui.graphics.vector.ImageVector

/** The rounded chevron pointing to the end of the line. */
val Icons.AutoMirrored.Rounded.ChevronRight: ImageVector
    get() = Icons.Rounded.ChevronRight
