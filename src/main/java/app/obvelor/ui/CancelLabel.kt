/*
 * Draws the word Cancel in the app's text colour inside a row.
 */
package app.obvelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelLabel() {
    Text("Cancel", color = Palette.text)
}
