/*
 * Shows the hosts found by a Bluetooth scan and lets the user pick one to join. The launched
 * effect clears any error, points the shared client's host and error callbacks at this screen's
 * state, and starts a scan. It does this again each time the scan run changes, while the
 * disposable effect tied to the client handles leaving the screen. Each host is listed by name and
 * signal strength and keyed by its address.
 */
package app.obvelor.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvelor.Party
import app.obvelor.ble.SpeakerClient

@Composable
fun JoinScreen(onBack: () -> Unit, onJoin: (SpeakerClient.FoundHost) -> Unit) {
    // Each callback replaces the whole list.
    var hosts by remember { mutableStateOf(emptyList<SpeakerClient.FoundHost>()) }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Retry bumps the run, which restarts the scan below.
    val scanRunState = remember { mutableIntStateOf(0) }

    BackHandler(onBack = onBack)

    LaunchedEffect(scanRunState.intValue) {
        // The error is cleared and both callbacks are set before the scan starts. A retry
        // therefore drops the old message, and the first results already reach this screen.
        errorState.value = null
        Party.client.onHosts = { hosts = it }
        Party.client.onScanError = { errorState.value = it }
        Party.client.startScan()
    }
    // Keyed on the client, so it is set up once and torn down when the screen leaves composition.
    DisposableEffect(Party.client) { stopScanOnDispose(Party.client) }

    LazyColumn(
        Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "title") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("Back", color = Palette.accent) }
                Spacer(Modifier.width(8.dp))
                Text("Join a party", color = Palette.text, fontSize = 24.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        item(key = "status") { JoinStatusCard(errorState, scanRunState) }
        items(
            hosts.size,
            key = itemKeyLookup({ h: SpeakerClient.FoundHost -> h.address }, hosts),
            contentType = itemContentTypeLookup(nullLookup, hosts),
        ) { i ->
            val h = hosts[i]
            Card(Modifier.clickable(onClick = hostPickAction(h, onJoin))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(AppIcons.speaker, null, Modifier.size(22.dp), tint = Palette.accent)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(h.name, color = Palette.text, fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold)
                        // RSSI in dBm: values nearer zero mean a stronger signal, so -50 beats
                        // -80.
                        Text("Signal ${h.rssi} dBm", color = Palette.text2, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
