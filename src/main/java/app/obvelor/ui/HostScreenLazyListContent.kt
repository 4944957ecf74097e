package app.obvelor.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.obvelor.session.HostSession

/**
 * Function object used as the host screen's list content. It holds the state holders and forwards
 * them, with the list scope, to hostScreenContent.
 */
internal class HostScreenLazyListContent(
    private val session: HostSession,
    private val st: State<HostSession.UiState>,
    private val confirmEnd: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val st2: State<*>,
    private val st3: State<*>,
    private val st4: State<*>,
    private val st5: MutableState<*>
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The State objects are passed on as they are, not their values. Reading them is left to
        // hostScreenContent.
        hostScreenContent(session, st, confirmEnd, launcher, st2, st3, st4, st5, p1)
    }
}
