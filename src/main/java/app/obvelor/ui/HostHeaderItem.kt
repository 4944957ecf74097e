/*
 * Renders the host header list item from the session's party name and the current advertising
 * flag, giving it a callback that only asks for confirmation.
 */
package app.obvelor.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.obvelor.session.HostSession

internal class HostHeaderItem(
    private val session: HostSession,
    private val st: State<HostSession.UiState>,
    private val confirmEnd: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val partyName = session.partyName
        val advertising = st.value.advertising
        // The callback only sets confirmEnd to true; nothing here calls the session or sets the
        // flag back to false.
        HostHeader(partyName, advertising) { confirmEnd.value = true }
    }
}
