/*
 * Renders one list item that shows the session's current delay in a card and passes each new
 * millisecond value from that card to session.setDelay.
 */
package app.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.obvelor.session.HostSession

internal class DelayItem(
    private val session: HostSession,
    private val st: State<HostSession.UiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading st.value inside the composable makes this item recompose when the session's UI
        // state changes.
        val delayMs = st.value.delayMs
        // The third parameter keeps its default value.
        DelayCard(delayMs, "This device delay") { ms: Int -> session.setDelay(ms) }
    }
}
