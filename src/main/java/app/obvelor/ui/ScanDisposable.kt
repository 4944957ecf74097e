package app.obvelor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import app.obvelor.ble.SpeakerClient

// Stops scanning and detaches the callbacks when the effect leaves the composition.
internal fun DisposableEffectScope.stopScanOnDispose(c: SpeakerClient): DisposableEffectResult = onDispose {
    c.stopScan()
    // Cleared after stopping, so later host or error reports reach nothing here.
    c.onHosts = null
    c.onScanError = null
}
