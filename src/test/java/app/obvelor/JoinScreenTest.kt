/*
 * Tests the Join screen against Robolectric's shadow BLE scanner: finding and picking a party,
 * failing to scan with Bluetooth off, retrying, and backing out. Scan results are injected
 * straight into the registered scan callbacks, and the number of registered callbacks shows
 * whether a scan is running. The advert helper builds the ScanResult a host's advertisement
 * produces, and PartyLinkTest reuses it.
 */
package app.obvelor

import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.obvelor.TestSupport.adapter
import app.obvelor.ble.HostServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoinScreenTest {
    init {
        TestSupport.freshParty()
        TestSupport.bluetoothReady()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each running scan has one registered callback, so the size of this list counts the active
     * scans.
     */
    private val scans get() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    @Test
    fun aFoundPartyIsListedAndPickingItJoins() {
        rule.onNodeWithText("Join a party").performClick()
        rule.onNodeWithText("Looking for parties nearby…").assertExists()
        // single() also asserts that opening the screen started exactly one scan.
        scans.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("Test party", "00:11:22:33:44:55"))
        rule.onNodeWithText("Test party").performClick()
        rule.onNodeWithText("Connecting to Test party…").assertExists()
        assertTrue(Party.role.value is Party.Role.Speaker)
    }

    @Test
    fun withBluetoothOffTheScanFailsAndRetryScansAgain() {
        rule.onNodeWithText("Join a party").performClick()
        // Turning the adapter off after the screen opened should fail the scan and leave no
        // callback registered.
        shadowOf(adapter).setEnabled(false)
        rule.onNodeWithText("Can't search right now").assertExists()
        rule.onNodeWithText("Bluetooth is off").assertExists()
        assertTrue(scans.isEmpty())
        shadowOf(adapter).setEnabled(true)
        rule.onNodeWithText("Retry").performClick()
        rule.onNodeWithText("Looking for parties nearby…").assertExists()
        assertEquals(1, scans.size)
    }

    @Test
    fun backStopsTheScanAndReturnsHome() {
        rule.onNodeWithText("Join a party").performClick()
        // Lets the scan start before the callbacks are counted.
        rule.waitForIdle()
        assertEquals(1, scans.size)
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Start a party").assertExists()
        assertTrue(scans.isEmpty())
    }

    companion object {
        /** A host's advert as the radio reports it: its name and the party service UUID. */
        fun advert(name: String, address: String): ScanResult {
            // The UUID's 16 bytes are written little-endian, with the least significant half
            // first.
            val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(HostServer.SERVICE.leastSignificantBits)
                .putLong(HostServer.SERVICE.mostSignificantBits).array()
            // Each entry is a length byte, a type byte, then data, and the length counts the type
            // byte. For an ASCII name like "Test party" (10 bytes) the length is 11, and the
            // 16-byte UUID gets 17.
            val bytes = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray() +
                byteArrayOf(17, 0x07) + uuid
            // parseFromBytes is reached by reflection and turns the raw bytes into the ScanRecord
            // the app reads.
            val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
                .invoke(null, bytes) as ScanRecord
            // The signal strength and timestamp are fixed values that no test checks.
            return ScanResult(adapter.getRemoteDevice(address), record, -50, 0L)
        }
    }
}
