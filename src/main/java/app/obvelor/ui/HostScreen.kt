/*
 * Puts together the host screen. It collects the session's UI state and the shared library's
 * tracks, preparing ids and import count as lifecycle-aware states. It hands these to the lazy
 * list, with the screen's own holders for the end dialog and the volume drag. hostScreenContent
 * lays out the list items from those states and sends picks, removals, volume and imports to the
 * session or the library. Ending the party goes through the confirm dialog, whose End button calls
 * onBack.
 */
package app.obvelor.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obvelor.Party
import app.obvelor.library.LibraryTrack
import app.obvelor.session.HostSession
import kotlin.math.roundToInt

@Composable
fun HostScreen(session: HostSession, onBack: () -> Unit) {
    // These states stop collecting while the screen is below the started state and resume
    // afterwards.
    val st = session.state.collectAsStateWithLifecycle()
    val tracks = Party.library.tracks.collectAsStateWithLifecycle()
    val preparing = Party.library.preparing.collectAsStateWithLifecycle()
    val importing = Party.library.importing.collectAsStateWithLifecycle()
    val confirmEnd = remember { mutableStateOf(false) }
    // The group volume held while the user drags its slider.
    val volumeOverride = remember { mutableStateOf<Float?>(null) }
    // The picker returns the chosen document URIs, an empty list if cancelled, and they go
    // straight to the library's import_.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris: List<Uri> -> Party.library.import_(uris) }

    // Back asks before ending the party, as "End party" does.
    BackHandler { confirmEnd.value = true }

    LazyColumn(
        Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = HostScreenLazyListContent(
            session, st, confirmEnd, launcher, tracks, preparing, importing, volumeOverride,
        ),
    )

    if (confirmEnd.value) {
        AlertDialog(
            onDismissRequest = { confirmEnd.value = false },
            title = { Text("End the party?") },
            text = { Text("Every speaker is disconnected.") },
            confirmButton = {
                TextButton(onClick = { confirmEnd.value = false; onBack() }) {
                    Text("End", color = Palette.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmEnd.value = false }) { Text("Stay") }
            },
        )
    }
}

/** The host screen's list: header, error, now playing, volume, library, delay, speakers. */
internal fun hostScreenContent(
    session: HostSession,
    st: State<HostSession.UiState>,
    confirmEnd: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    tracksState: State<List<LibraryTrack>>,
    preparingState: State<Set<String>>,
    importingState: State<Int>,
    volumeOverride: MutableState<Float?>,
    scope: LazyListScope,
) {
    // These are read while the list's items are declared, so a change to any of them declares the
    // list again.
    val tracks = tracksState.value
    val preparing = preparingState.value
    val importing = importingState.value

    scope.item(key = "header") { with(HostHeaderItem(session, st, confirmEnd)) { invoke() } }
    // The warning card is added only while the state carries an error.
    st.value.error?.let { e -> scope.item(key = "error") { with(WarningCardItem(e)) { invoke() } } }
    scope.item(key = "now") { with(NowPlayingItem(session, st)) { invoke() } }
    scope.item(key = "volume") {
        Card {
            // While dragging, the drag value is shown instead of the session's, so the thumb
            // follows the finger before the session's state catches up.
            val value = volumeOverride.value ?: st.value.volume
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Group volume")
                Spacer(Modifier.weight(1f))
                Text("${(value * 100).roundToInt()}%", color = Palette.accent,
                    fontWeight = FontWeight.SemiBold)
            }
            Slider(
                value = value,
                onValueChange = { volumeOverride.value = it; session.setVolume(it) },
                onValueChangeFinished = { volumeOverride.value = null },
                colors = SliderDefaults.colors(
                    thumbColor = Palette.accent, activeTrackColor = Palette.accent,
                ),
            )
        }
    }
    scope.item(key = "library") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Library")
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { launcher.launch(arrayOf("audio/*")) },
                colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
            ) { Text("Add songs") }
        }
        // An import in progress is shown ahead of the empty-library hint.
        if (importing > 0) Text("Importing $importing…", color = Palette.warn, fontSize = 14.sp)
        else if (tracks.isEmpty()) {
            Text("Add audio files from this phone to start the party.", color = Palette.text2,
                fontSize = 14.sp)
        }
    }
    // The track- prefix keeps track ids from clashing with the fixed item keys, which a lazy list
    // needs to be unique. Stable keys also keep each row tied to its track when the list changes.
    scope.items(tracks.size, key = { "track-" + tracks[it].id }) { i ->
        val t = tracks[i]
        // A row is marked current when its id matches the session's currentId.
        TrackRow(t, t.id in preparing, t.id == st.value.currentId,
            onPick = { session.selectTrack(t.id) }, onRemove = { Party.library.remove(t.id) })
    }
    scope.item(key = "delay") { with(DelayItem(session, st)) { invoke() } }
    scope.item(key = "speakers") { with(SpeakersItem(st)) { invoke() } }
}

@Composable
private fun TrackRow(
    t: LibraryTrack,
    preparing: Boolean,
    current: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // A tap anywhere on the card selects the track; Remove has its own button and drops the track
    // from the library.
    Card(Modifier.clickable(onClick = onPick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (current) {
                Icon(AppIcons.speaker, null, Modifier.size(18.dp), tint = Palette.accent)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(t.title, color = if (current) Palette.accent else Palette.text,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Duration is appended only when known. A track with a blank artist and 200000 ms
                // reads "Unknown artist · 3:20"; with no duration it reads just "Unknown artist".
                Text(
                    listOfNotNull(t.artist.ifBlank { "Unknown artist" },
                        t.durationMs.takeIf { it > 0 }?.formatMs()).joinToString(" · "),
                    color = Palette.text2, fontSize = 13.sp, maxLines = 1,
                )
                // An error wins over preparing, which wins over unprepared; a prepared track shows
                // no status line.
                when {
                    t.error != null -> Text(t.error, color = Palette.danger, fontSize = 13.sp)
                    preparing -> Text("Preparing…", color = Palette.warn, fontSize = 13.sp)
                    !t.isPrepared -> Text("Waiting to prepare", color = Palette.text2, fontSize = 13.sp)
                }
            }
            TextButton(onClick = onRemove) { Text("Remove", color = Palette.danger) }
        }
    }
}
