// STAND-IN for compose-ui-android's string/plural/dimension resource readers, which the desktop
// Compose artifacts used here lack (the Android AAR is on Google's Maven, not reachable). They read
// LocalContext's resources, as the real ones do.
package androidx.compose.ui.res

import androidx.annotation.DimenRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The string [id] from LocalContext's resources. */
@Composable
fun stringResource(@StringRes id: Int): String = LocalContext.current.resources.getString(id)

/** The string [id] from LocalContext's resources, formatted with [formatArgs]. */
@Composable
fun stringResource(@StringRes id: Int, vararg formatArgs: Any): String =
    LocalContext.current.resources.getString(id, *formatArgs)

/** The quantity string [id] for [count] from LocalContext's resources. */
@Composable
fun pluralStringResource(@PluralsRes id: Int, count: Int): String =
    LocalContext.current.resources.getQuantityString(id, count)

/** The quantity string [id] for [count], formatted with [formatArgs]. */
@Composable
fun pluralStringResource(@PluralsRes id: Int, count: Int, vararg formatArgs: Any): String =
    LocalContext.current.resources.getQuantityString(id, count, *formatArgs)

/** The dimension [id] in dp, from LocalContext's resources. */
@Composable
fun dimensionResource(@DimenRes id: Int): Dp {
    val res = LocalContext.current.resources
    return (res.getDimension(id) / res.displayMetrics.density).dp
}
