/*
 * Renders the speakers list item from the speakers field of the current session UI state, and only
 * reads that state.
 */
package app.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.obvelor.session.HostSession

internal class SpeakersItem(
    private val st: State<HostSession.UiState>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SpeakersCard(st.value.speakers)
    }
}
