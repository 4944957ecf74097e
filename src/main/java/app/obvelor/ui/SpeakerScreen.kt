/*
 * Renders the speaker side of a party from a SpeakerSession, choosing one of three layouts by the
 * session phase: a connecting card with Cancel, a failure card with retry and find-another
 * buttons, or the connected view. SpeakerScreen collects session.state, so each new UiState
 * recomposes the column and hands that snapshot down to Connected. User actions go back either to
 * the session (rejoin, setDelay, setLocalVolume) or to the caller's onLeave and onFindAnother
 * callbacks. The volume slider holds its own value while being dragged, so the thumb follows the
 * finger between state updates.
 */
package app.obvelor.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obvelor.session.SpeakerSession
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun SpeakerScreen(
    session: SpeakerSession,
    onLeave: () -> Unit,
    onFindAnother: () -> Unit,
) {
    val context = LocalContext.current
    // Collection is tied to the lifecycle, so updates stop while the screen is not at least
    // started and resume with the latest state.
    val uiState by session.state.collectAsStateWithLifecycle()
    // While in a party, back sends the app to the background instead of leaving.
    BackHandler {
        // Outside SYNCING and CONNECTED, back behaves like Cancel or Find another party. Inside a
        // party it only backgrounds the task, and if the context is not an Activity the safe cast
        // makes back do nothing.
        if (uiState.phase != SpeakerSession.Phase.SYNCING &&
            uiState.phase != SpeakerSession.Phase.CONNECTED
        ) {
            onFindAnother()
        } else {
            (context as? Activity)?.moveTaskToBack(true)
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // IDLE and CONNECTING share the spinner card, FAILED and DISCONNECTED share the error
        // card, and SYNCING and CONNECTED share the full player view.
        when (uiState.phase) {
            SpeakerSession.Phase.IDLE,
            SpeakerSession.Phase.CONNECTING -> {
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(22.dp), color = Palette.accent, strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        // A blank party name falls back to the word "host", giving "Connecting to
                        // host…".
                        Text(
                            "Connecting to ${uiState.partyName.ifBlank { "host" }}…",
                            color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                OutlinedButton(
                    onClick = onFindAnother,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("Cancel") }
            }

            SpeakerSession.Phase.FAILED,
            SpeakerSession.Phase.DISCONNECTED -> {
                Card {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Dot(Palette.warn, 12.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            if (uiState.phase == SpeakerSession.Phase.DISCONNECTED)
                                "Disconnected from host" else "Couldn't connect",
                            color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                    // The error line and its spacer appear only when the session supplies a
                    // message.
                    uiState.error?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = Palette.warn, fontSize = 14.sp)
                    }
                }
                // Both failure phases call the same rejoin(); only the button label differs
                // between them.
                Button(
                    onClick = { session.rejoin() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
                ) {
                    Text(
                        if (uiState.phase == SpeakerSession.Phase.DISCONNECTED)
                            "Rejoin" else "Try again",
                        fontSize = 17.sp,
                    )
                }
                OutlinedButton(
                    onClick = onFindAnother,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                ) { Text("Find another party") }
            }

            SpeakerSession.Phase.SYNCING,
            SpeakerSession.Phase.CONNECTED -> {
                Connected(session, uiState, onLeave)
            }
        }
    }
}

/**
 * Lays out the in-party view as a status card, a now-playing card, a delay card, a volume card and
 * a leave button, all reading from the one state snapshot passed in.
 */
@Composable
private fun Connected(
    session: SpeakerSession,
    state: SpeakerSession.UiState,
    onLeave: () -> Unit,
) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is green only once fully connected; while syncing it stays in the warning
            // colour.
            Dot(
                if (state.phase == SpeakerSession.Phase.CONNECTED)
                    Palette.success else Palette.warn,
                12.dp,
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    "Connected to ${state.partyName}",
                    color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The label stays on "Syncing clock…" until the phase leaves SYNCING and a sync
                // figure exists. For example, syncMs 1.234 gives "Sync ±1.2ms". Locale.US keeps
                // the decimal point a dot on every device.
                val syncLabel = when {
                    state.phase == SpeakerSession.Phase.SYNCING ||
                            state.syncMs == null -> "Syncing clock…"
                    else -> "Sync ±${"%.1f".format(Locale.US, state.syncMs)}ms"
                }
                Text(syncLabel, color = Palette.text2, fontSize = 14.sp)
            }
        }
    }
    Card {
        // Known playback states map to fixed labels, and any other string is shown as it arrives.
        // While loading, downloadProgress 0.456 becomes "Receiving song 46%". The result is
        // uppercased below.
        val stateLabel = when (state.state) {
            "loading" -> "Receiving song ${(state.downloadProgress * 100).roundToInt()}%"
            "playing" -> "Playing"
            "paused" -> "Paused"
            "ready" -> "Ready"
            "idle" -> "Waiting for host"
            "syncing" -> "Syncing clock"
            else -> state.state
        }
        Text(stateLabel.uppercase(), color = Palette.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            state.title.ifBlank { "Waiting for host" },
            color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The artist line is shown only when a title exists, so the idle card carries a single
        // "Waiting for host" line.
        if (state.title.isNotBlank()) {
            Text(
                state.artist.ifBlank { "Unknown artist" },
                color = Palette.text2, fontSize = 14.sp, maxLines = 1,
            )
        }
        Spacer(Modifier.height(10.dp))
        // While loading, the bar shows download progress directly. Otherwise it shows playback
        // position over duration, clamped to 0–1, so 30000 of 120000 ms gives 0.25. The durationMs
        // check keeps a zero duration out of the division.
        val progress = when {
            state.state == "loading" -> state.downloadProgress
            state.durationMs > 0 ->
                (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
            else -> 0f
        }
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = if (state.state == "loading") Palette.warn else Palette.accent,
            trackColor = Palette.cardHi,
        )
        // Time labels appear only when a duration is known and no song is being received, matching
        // the cases where the bar shows playback.
        if (state.durationMs > 0 && state.state != "loading") {
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth()) {
                Text(state.positionMs.formatMs(), color = Palette.text2, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(state.durationMs.formatMs(), color = Palette.text2, fontSize = 12.sp)
            }
        }
    }

    // Each change from the delay card goes straight to session.setDelay.
    DelayCard(state.delayMs, "Delay") { session.setDelay(it) }

    // Local volume, multiplied with the host's group volume; held locally while dragging.
    var localOverride by remember { mutableStateOf<Float?>(null) }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Volume")
            Spacer(Modifier.weight(1f))
            // While a drag is in progress, the shown percentage comes from the finger position,
            // not from the session state.
            val value = localOverride ?: state.localVolume
            Text(
                "${(value * 100).roundToInt()}%",
                color = Palette.accent, fontWeight = FontWeight.SemiBold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.speaker, null, Modifier.size(20.dp), tint = Palette.text2)
            // Every drag step is both held in localOverride and sent to the session. When the drag
            // ends, the override is cleared, so the slider falls back to state.localVolume. With
            // the slider's default 0–1 range, a value of 0.37 reads "37%".
            Slider(
                value = localOverride ?: state.localVolume,
                onValueChange = { localOverride = it; session.setLocalVolume(it) },
                onValueChangeFinished = { localOverride = null },
                colors = SliderDefaults.colors(
                    thumbColor = Palette.accent, activeTrackColor = Palette.accent,
                ),
            )
        }
        Text(
            "Multiplies the host's group volume.",
            color = Palette.text2, fontSize = 13.sp,
        )
    }

    // Leaving is handed to the caller and is not sent to the session here.
    OutlinedButton(
        onClick = onLeave,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
    ) { Text("Leave party") }
}
