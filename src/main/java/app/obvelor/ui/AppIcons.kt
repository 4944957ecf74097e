package app.obvelor.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Placeholder icons, one solid shape each: a disc for a speaker, a right-pointing triangle for
 * joining. Icon tints them.
 */
object AppIcons {
    val speaker: ImageVector = solid("speaker") {
        moveTo(12f, 4f)
        arcToRelative(8f, 8f, 0f, true, true, 0f, 16f)
        arcToRelative(8f, 8f, 0f, true, true, 0f, -16f)
        close()
    }

    val join: ImageVector = solid("join") {
        moveTo(6f, 4f)
        lineTo(20f, 12f)
        lineTo(6f, 20f)
        close()
    }

    private fun solid(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathBuilder = shape)
            .build()
}
