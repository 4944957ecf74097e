/*
 * Sets up the app's single Compose UI under a dark Material theme built from Palette colours, and
 * picks one of four screens from a local Screen value. That value starts from Party's current
 * role, so a recreated activity reopens Host or Speaker. Each callback calls Party first and then
 * sets the screen. Host and Speaker render only while the role holds a matching session, and
 * otherwise fall back to Home or Join.
 */
package app.obvelor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.obvelor.ui.HomeScreen
import app.obvelor.ui.HostScreen
import app.obvelor.ui.JoinScreen
import app.obvelor.ui.Palette
import app.obvelor.ui.SpeakerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Dark, like the window: Material's own text colours must read on Palette's cards.
        setContent {
            MaterialTheme(
                darkColorScheme(
                    primary = Palette.accent, onPrimary = Palette.text, surface = Palette.card,
                    background = Palette.bg, onSurface = Palette.text, onBackground = Palette.text,
                ),
            ) { App() }
        }
    }
}

@Composable
private fun App() {
    val role by Party.role.collectAsStateWithLifecycle()
    // Read once from Party.role.value; later role changes reach this state only through the
    // LaunchedEffect below or the callbacks.
    var screen by remember {
        mutableStateOf(
            when (Party.role.value) {
                is Party.Role.Hosting -> Screen.HOST
                is Party.Role.Speaker -> Screen.SPEAKER
                Party.Role.None -> Screen.HOME
            }
        )
    }

    // If the role is torn down externally, fall back to Home.
    LaunchedEffect(role) {
        // Join is exempt because the role is normally None while scanning, so leaving it there
        // would be wrong.
        if (role == Party.Role.None && screen != Screen.HOME && screen != Screen.JOIN) {
            screen = Screen.HOME
        }
    }

    when (screen) {
        Screen.HOME -> HomeScreen(onHost = { Party.startHosting(); screen = Screen.HOST },
            onJoin = { screen = Screen.JOIN })
        // Until the collected role holds a Hosting session, Home is drawn in its place.
        Screen.HOST -> (role as? Party.Role.Hosting)?.let { h ->
            HostScreen(h.session, onBack = { Party.stopAll(); screen = Screen.HOME })
        } ?: HomeScreen(onHost = { Party.startHosting(); screen = Screen.HOST },
            onJoin = { screen = Screen.JOIN })
        // Stopping the scan here keeps the shared client from scanning after Join is left.
        Screen.JOIN -> JoinScreen(onBack = { Party.client.stopScan(); screen = Screen.HOME },
            onJoin = { host -> Party.join(host); screen = Screen.SPEAKER })
        // Without a Speaker session yet, Join is drawn in its place.
        Screen.SPEAKER -> (role as? Party.Role.Speaker)?.let { s ->
            SpeakerScreen(s.session, onLeave = { Party.stopAll(); screen = Screen.HOME },
                onFindAnother = { Party.stopAll(); screen = Screen.JOIN })
        } ?: JoinScreen(onBack = { screen = Screen.HOME },
            onJoin = { host -> Party.join(host); screen = Screen.SPEAKER })
    }
}
