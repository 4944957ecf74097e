/*
 * Composable label, callable only inside a RowScope, that shows fixed "Find another party" text in
 * the palette's text color.
 */
package app.obvelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FindAnotherPartyLabel() {
    Text("Find another party", color = Palette.text)
}
