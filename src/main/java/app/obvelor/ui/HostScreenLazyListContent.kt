/*
 * Packages the host screen's list content as a function value of type (LazyListScope) -> Unit, so
 * it can be passed wherever a content lambda of that type is expected. It holds the session, its
 * UI state, the end-confirmation flag, an activity-result launcher and the track, preparing,
 * importing and volume-override states.
 */
package app.obvelor.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.obvelor.library.LibraryTrack
import app.obvelor.session.HostSession

internal class HostScreenLazyListContent(
    private val session: HostSession,
    private val st: State<HostSession.UiState>,
    private val confirmEnd: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val tracks: State<List<LibraryTrack>>,
    private val preparing: State<Set<String>>,
    private val importing: State<Int>,
    private val volumeOverride: MutableState<Float?>
) : (LazyListScope) -> Unit {
    /**
     * Each call passes every held reference unchanged, plus the given scope, to hostScreenContent;
     * the arguments must stay in that function's parameter order.
     */
    override fun invoke(scope: LazyListScope) {
        hostScreenContent(session, st, confirmEnd, launcher, tracks, preparing, importing, volumeOverride, scope)
    }
}
