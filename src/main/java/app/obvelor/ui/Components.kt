/*
 * Holds the small building blocks the screens share: the card surface, a coloured dot, a section
 * heading, a minutes-and-seconds formatter and the delay trim card. DelayCard only reports new
 * values through onChange and shows whatever delayMs it is given, so the caller must store the
 * value and pass it back in.
 */
package app.obvelor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvelor.protocol.Protocol

/** The rounded card surface that every screen is built from. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Palette.card)
            .padding(16.dp),
        content = content,
    )
}

@Composable
fun Dot(color: Color, size: Dp) {
    // Clipping to a circle before drawing the background turns the square box into a filled disc
    // of the given diameter.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/** Minutes and seconds, e.g. 65000 -> "1:05"; a negative time reads as 0:00. */
fun Long.formatMs(): String {
    // Seconds are whole and rounded down, and minutes are not capped at an hour: 3725000 ms gives
    // 3725 s and reads 62:05.
    val s = coerceAtLeast(0) / 1000
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/**
 * The delay trim in ms under [title], moved [stepMs] at a time within -200..500 ms, the range
 * Settings keeps; [onChange] gets each new value.
 */
@Composable
fun DelayCard(delayMs: Int, title: String, stepMs: Int = 10, onChange: (Int) -> Unit) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(title)
            // The spacer takes the free width, which pushes the value to the row's right end.
            Spacer(Modifier.weight(1f))
            Text("$delayMs ms", color = Palette.accent, fontWeight = FontWeight.SemiBold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each step is clamped, so with the default step 495 plus 10 gives 500, and a button
            // is disabled once its bound is reached.
            OutlinedButton(
                onClick = { onChange((delayMs - stepMs).coerceIn(Protocol.DELAY_MIN_MS, Protocol.DELAY_MAX_MS)) },
                enabled = delayMs > Protocol.DELAY_MIN_MS,
            ) { Text("−$stepMs ms", color = Palette.text) }
            OutlinedButton(
                onClick = { onChange((delayMs + stepMs).coerceIn(Protocol.DELAY_MIN_MS, Protocol.DELAY_MAX_MS)) },
                enabled = delayMs < Protocol.DELAY_MAX_MS,
            ) { Text("+$stepMs ms", color = Palette.text) }
        }
        Text(
            "Raise it if this device sounds late, lower it if it sounds early.",
            color = Palette.text2, fontSize = 13.sp,
        )
    }
}
