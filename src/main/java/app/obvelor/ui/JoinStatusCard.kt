/*
 * Renders the scan status inside a Card, driven by two states the caller owns. While errorState
 * holds null it shows a small accent spinner beside a searching message. Once it holds text, the
 * heading changes, the text appears in the warning colour, and a Retry button increments
 * scanRunState.
 */
package app.obvelor.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scan status card: a spinner while searching, or the scan error with a retry that bumps the scan run.
@Composable
internal fun JoinStatusCard(errorState: MutableState<String?>, scanRunState: MutableIntState) {
    val error by errorState
    // Delegated as var so that scanRun++ writes back into the caller's scanRunState.
    var scanRun by scanRunState
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Spinner and spacer appear only while there is no error, so on error the heading
            // starts the row.
            if (error == null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Palette.accent,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            Text(
                if (error == null) "Looking for parties nearby…" else "Can't search right now",
                color = Palette.text,
                fontWeight = FontWeight.Medium,
            )
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Palette.warn, fontSize = 14.sp)
            // The remembered lambda is created once but still reads the state on each click, so a
            // value of 3 becomes 4.
            TextButton(onClick = remember { { scanRun++ } }) { Text("Retry") }
        }
    }
}
