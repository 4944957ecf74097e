/*
 * Shows the home screen, where the user types a name and chooses to host or join a party. Both
 * buttons run through one gate chain before the caller's callback fires. start saves the name and
 * the chosen action, then requests permissions if needed. proceed checks Bluetooth LE support and
 * whether Bluetooth is on, asking to enable it if not. runAction then calls onHost or onJoin. Each
 * failed step sets problem, which shows a card with a message and an optional settings button.
 */
package app.obvelor.ui

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvelor.Party

@Composable
fun HomeScreen(onHost: () -> Unit, onJoin: () -> Unit) {
    val context = LocalContext.current
    // This is seeded from Party.settings.name on first composition and only written back when
    // start runs, so edits that are never submitted are not saved.
    var name by remember { mutableStateOf(Party.settings.name) }
    // Null hides the warning card; each failed gate replaces the previous problem instead of
    // stacking messages.
    var problem by remember { mutableStateOf<Problem?>(null) }
    // What to do once we are allowed to.
    var pendingAction by remember { mutableStateOf<String?>(null) }

    // Acts on whatever pendingAction holds; null or any string other than "host" or "join" does
    // nothing. Only "join" also checks Location, so hosting works with Location off.
    fun runAction() {
        when (pendingAction) {
            "host" -> onHost()
            "join" -> if (Permissions.locationNeededButOff(context)) {
                problem = Problem(
                    "Turn on Location — Android 10 and 11 need it to find Bluetooth devices.",
                    Permissions.locationSettings(),
                )
            } else onJoin()
        }
    }

    // The result code is ignored and the adapter state is checked again, so the outcome depends
    // only on whether Bluetooth is actually on when control returns.
    val enableBluetooth = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        if (Permissions.bluetoothOn(context)) runAction()
        else problem = Problem("Bluetooth is off. Turn it on to host or join a party.",
            Permissions.bluetoothSettings())
    }

    // The checks run in order, so a device without Bluetooth LE gets its message and never sees a
    // prompt to enable Bluetooth.
    fun proceed() {
        when {
            !Permissions.hasBle(context) ->
                problem = Problem("This device does not support Bluetooth LE.", null)
            !Permissions.bluetoothOn(context) -> try {
                enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (_: Exception) {
                problem = Problem("Bluetooth is off. Turn it on to host or join a party.",
                    Permissions.bluetoothSettings())
            }
            else -> runAction()
        }
    }

    // The granted map is ignored; hasBluetooth is checked again instead, so it alone decides
    // whether to continue.
    val requestPerms = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // pendingAction is held with remember, not saved state, so it is null if the result
        // arrives after the composition was rebuilt; the result is then dropped rather than acting
        // on nothing.
        if (pendingAction == null) return@rememberLauncherForActivityResult
        if (Permissions.hasBluetooth(context)) proceed()
        else problem = Problem(
            "ObveLor needs the Bluetooth (\"Nearby devices\") permission to find and " +
            "talk to other phones.",
            Permissions.appSettings(context),
        )
    }

    // Entry point for both buttons. Order matters here: pendingAction must be set before either
    // launcher runs, because both result callbacks read it.
    fun start(action: String) {
        // The name is saved before any checks, so it persists even when a permission is refused or
        // Bluetooth stays off.
        Party.settings.name = name
        // Clears any stale warning so a retry starts without the previous card.
        problem = null
        pendingAction = action
        // If permissions are already granted, the request dialog is skipped and the flow goes
        // straight to the hardware checks.
        if (Permissions.hasBluetooth(context)) proceed() else requestPerms.launch(Permissions.all())
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(32.dp))
        Box(
            Modifier.size(96.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(Palette.accent, Color(0xFF4F7CFF)))),
            contentAlignment = Alignment.Center,
        ) {
            Icon(AppIcons.speaker, null, Modifier.size(52.dp), tint = Color.White)
        }
        Spacer(Modifier.height(20.dp))
        Text("ObveLor", color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Play one song on every device — no Wi-Fi.",
            color = Palette.text2, fontSize = 16.sp, textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(36.dp))
        OutlinedTextField(
            value = name, onValueChange = { name = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your name") }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Palette.card,
                unfocusedContainerColor = Palette.card,
                focusedBorderColor = Palette.accent,
                unfocusedBorderColor = Palette.cardHi,
            ),
        )

        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { start("host") },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Palette.accent),
        ) {
            Icon(AppIcons.speaker, null)
            Spacer(Modifier.size(8.dp))
            Text("Start a party", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        }

        Spacer(Modifier.height(14.dp))
        OutlinedButton(
            onClick = { start("join") },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(18.dp),
            border = BorderStroke(1.5.dp, Palette.accent),
        ) {
            Icon(AppIcons.join, null, tint = Palette.accent)
            Spacer(Modifier.size(8.dp))
            Text("Join a party", color = Palette.accent, fontWeight = FontWeight.SemiBold,
                fontSize = 17.sp)
        }

        // The spacer sits inside the let, so the gap appears only together with the card.
        problem?.let { p ->
            Spacer(Modifier.height(20.dp))
            Card {
                Text(p.message, color = Palette.warn, fontSize = 15.sp)
                // Problems built with a null intent, such as missing Bluetooth LE support, show
                // only the message with no button.
                p.settings?.let { intent ->
                    TextButton(onClick = {
                        // Opening settings must never crash the screen.
                        try { context.startActivity(intent) }
                        catch (_: Exception) {
                            // If the specific settings screen cannot be opened, this falls back to
                            // the app's own details page from Permissions.appSettings.
                            context.startActivity(Permissions.appSettings(context))
                        }
                    }) { Text("Open settings", color = Palette.accent) }
                }
            }
        }

        Spacer(Modifier.height(32.dp))
    }
}
