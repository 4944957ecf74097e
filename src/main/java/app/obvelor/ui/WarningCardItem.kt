/*
 * Renders a fixed warning message as a list item inside a card, drawing the text in the palette's
 * warning color.
 */
package app.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

internal class WarningCardItem(
    private val e: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card {
            Text(e, color = Palette.warn)
        }
    }
}
