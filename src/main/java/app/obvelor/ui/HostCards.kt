/*
 * Builds the host's cards from a HostSession.UiState snapshot: the party header, the now-playing
 * controls and the speaker list. NowPlaying reads position, mode and progress from the snapshot
 * and sends user actions straight back to the session. It keeps no playback state of its own
 * beyond a seek in progress. SpeakersCard turns each row's state string into a status colour and a
 * one-line summary.
 */
package app.obvelor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvelor.session.HostSession
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun HostHeader(partyName: String, advertising: Boolean, onEnd: () -> Unit) {
    Card {
        // Long party names wrap to two lines, then end in an ellipsis.
        Text(partyName, color = Palette.text, fontSize = 24.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Green once advertising is on, the warning colour until then.
            Dot(if (advertising) Palette.success else Palette.warn, 10.dp)
            Spacer(Modifier.width(8.dp))
            Text(
                if (advertising) "Advertising — speakers can join" else "Not advertising yet",
                color = Palette.text2, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onEnd) { Text("End party", color = Palette.danger) }
    }
}

@Composable
fun NowPlaying(session: HostSession, ui: HostSession.UiState) {
    // The seek position held while the user drags the slider.
    var seekOverride by remember { mutableStateOf<Float?>(null) }
    Card {
        // The when is used as a value and covers every mode, so a new mode must be added here too.
        val modeLabel = when (ui.mode) {
            HostSession.Mode.STOPPED -> "Stopped"
            HostSession.Mode.WAITING -> "Waiting for speakers"
            HostSession.Mode.PLAYING -> "Playing"
            HostSession.Mode.PAUSED -> "Paused"
        }
        Text(modeLabel.uppercase(), color = Palette.accent, fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // A blank title means no song is selected yet.
        if (ui.currentTitle.isBlank()) {
            Text("Pick a song from the library", color = Palette.text, fontSize = 18.sp)
        } else {
            Text(ui.currentTitle, color = Palette.text, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(ui.currentArtist.ifBlank { "Unknown artist" }, color = Palette.text2,
                fontSize = 14.sp, maxLines = 1)
        }
        // Shown while the session has a track id being prepared.
        if (ui.preparingId != null) Text("Preparing…", color = Palette.warn, fontSize = 14.sp)
        // With no known duration the slider and times are hidden, since the slider's range would
        // be 0 to 0.
        if (ui.durationMs > 0) {
            // The thumb follows the playback position clamped to the duration, so 200450 ms on a
            // 200000 ms song sits at the end. A seek goes to the session only when the drag ends.
            // Then the override clears and the thumb follows playback again.
            Slider(
                value = seekOverride ?: ui.positionMs.toFloat().coerceAtMost(ui.durationMs.toFloat()),
                onValueChange = { seekOverride = it },
                onValueChangeFinished = {
                    seekOverride?.let { session.seekTo(it.toLong()) }
                    seekOverride = null
                },
                valueRange = 0f..ui.durationMs.toFloat(),
                colors = SliderDefaults.colors(
                    thumbColor = Palette.accent, activeTrackColor = Palette.accent,
                ),
            )
            Row(Modifier.fillMaxWidth()) {
                Text(ui.positionMs.formatMs(), color = Palette.text2, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(ui.durationMs.formatMs(), color = Palette.text2, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(
                onClick = { session.togglePlayPause() },
                colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
            ) { Text(if (ui.mode == HostSession.Mode.PLAYING) "Pause" else "Play") }
            // Next goes to the session whatever the mode.
            OutlinedButton(onClick = { session.next() }) { Text("Next", color = Palette.text) }
            // Start now appears only while waiting for speakers.
            if (ui.mode == HostSession.Mode.WAITING) {
                OutlinedButton(onClick = { session.startNow() }) {
                    Text("Start now", color = Palette.accent)
                }
            }
        }
        // Shown while any speaker is still receiving the current song.
        if (ui.speakers.any { it.state == "loading" }) {
            Spacer(Modifier.height(10.dp))
            // sendProgress is a 0 to 1 fraction, so 0.426 shows as 43%.
            Text("Sending to speakers ${(ui.sendProgress * 100).roundToInt()}%",
                color = Palette.warn, fontSize = 13.sp)
            LinearProgressIndicator(
                progress = { ui.sendProgress },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                color = Palette.warn, trackColor = Palette.cardHi,
            )
        }
    }
}

@Composable
fun SpeakersCard(speakers: List<HostSession.SpeakerRow>) {
    Card {
        SectionTitle("Speakers")
        // Each speaker gets its own spaced row; an empty list leaves only the title.
        for (s in speakers) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Unlisted states, including unknown ones, fall back to the secondary text colour.
                Dot(
                    when (s.state) {
                        "playing" -> Palette.success
                        "ready", "paused" -> Palette.accent
                        "loading", "syncing" -> Palette.warn
                        else -> Palette.text2
                    },
                    10.dp,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // The platform is appended only for other devices that report one.
                    Text(
                        if (s.isSelf || s.platform.isBlank()) s.name else "${s.name} · ${s.platform}",
                        color = Palette.text, fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Null parts drop out, so a playing speaker with rtt 12.34 and no delay reads
                    // "playing · rtt 12.3 ms". Locale.US keeps the decimal point a dot on every
                    // device.
                    val details = listOfNotNull(
                        s.state,
                        s.rttMs?.let { "rtt ${"%.1f".format(Locale.US, it)} ms" },
                        s.delayMs?.let { "delay $it ms" },
                    )
                    Text(details.joinToString(" · "), color = Palette.text2, fontSize = 13.sp)
                    // The bar appears only for rows that carry a progress value.
                    s.progress?.let { p ->
                        LinearProgressIndicator(
                            progress = { p },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = Palette.warn, trackColor = Palette.cardHi,
                        )
                    }
                }
            }
        }
    }
}
