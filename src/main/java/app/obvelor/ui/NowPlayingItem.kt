/*
 * Renders the now-playing list item by passing the session and its current UI state to NowPlaying.
 */
package app.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.obvelor.session.HostSession

internal class NowPlayingItem(
    private val session: HostSession,
    private val st: State<HostSession.UiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading st.value here makes the item recompose on state changes.
        NowPlaying(session, st.value)
    }
}
