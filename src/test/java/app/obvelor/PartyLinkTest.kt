/*
 * Runs a whole party across two simulated phones in one JVM. This phone joins through the Join and
 * Speaker screens, while the host is a HostSession built on a ContextWrapper with its own files
 * and preferences. The LinkedAdapter and LinkedSocket shadows connect the host's L2CAP server to
 * the speaker's socket and record every decoded message in LinkedSocket.wire, which the tests
 * inspect. The GATT side is bridged by hand: the host's characteristic values are read from its
 * GATT server and installed as the service the speaker discovers. The order is host setup, then
 * join, then a simulated GATT connection.
 */
package app.obvelor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import app.obvelor.TestSupport.adapter
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.ble.HostServer
import app.obvelor.library.Library
import app.obvelor.library.LibraryTrack
import app.obvelor.protocol.Message
import app.obvelor.protocol.TrackKey
import app.obvelor.session.HostSession
import app.obvelor.session.SpeakerSession
import app.obvelor.util.Settings
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * Jobs 9-11: this phone joins through the Join and Speaker screens; the host is another phone's
 * HostSession (own settings and files) on the same radio, linked by [LinkedAdapter] and
 * [LinkedSocket].
 */
@Config(shadows = [LinkedAdapter::class, LinkedSocket::class], qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class PartyLinkTest {
    init {
        TestSupport.freshParty()
        TestSupport.bluetoothReady()
        // wire is a static list shared by all tests, so it is emptied before each one. Without
        // that, messages left by earlier tests would break checks like single().
        LinkedSocket.wire.clear()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The same address goes into the fake advert, so the speaker's GATT client lands on this
     * device's shadow.
     */
    private val hostDevice: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
    /**
     * The cast throws until this phone holds the Speaker role.
     */
    private val speaker: SpeakerSession get() = (Party.role.value as Party.Role.Speaker).session

    /** The other phone: its own preferences and files. */
    private val hostPhone = object : ContextWrapper(app) {
        // A "host" subdirectory and a "host-" prefix on preference names keep the host phone's
        // library and settings apart from this phone's, even though both wrap one Application.
        override fun getFilesDir() = File(app.filesDir, "host").apply { mkdirs() }
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("host-$name", mode)
    }

    /** Picks "Test party" on the Join screen, and lets the radio report the GATT link up. */
    private fun joinFromTheJoinScreen() {
        rule.onNodeWithText("Join a party").performClick()
        rule.waitForIdle()
        // Exactly one scan is expected, and the fake advert names the party "Test party" at
        // hostDevice's address.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(
            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            JoinScreenTest.advert("Test party", hostDevice.address),
        )
        rule.onNodeWithText("Test party").performClick()
        // Waiting until the shadow records a GATT client ensures the later
        // simulateGattConnectionChange has a connection to report to.
        waitUntil { shadowOf(hostDevice).bluetoothGatts.isNotEmpty() }
    }

    /** The host phone's GATT server answers the reads of the speaker's GATT client. */
    private fun serveGattOf(host: HostSession) {
        // The GATT server is private, so reflection reaches it through the host's "server" field
        // and then that object's "gattServer" field.
        val server = ReflectionHelpers.getField<Any>(host, "server")
        val gatt = ReflectionHelpers.getField<BluetoothGattServer>(server, "gattServer")
        // For each of the two characteristics, a read request goes to the host's own callback. The
        // last response it recorded becomes that UUID's value.
        val reads = listOf(HostServer.PSM_CHAR, HostServer.INFO_CHAR).associateWith { uuid ->
            shadowOf(gatt).gattServerCallback.onCharacteristicReadRequest(
                hostDevice, 1, 0, gatt.getService(HostServer.SERVICE).getCharacteristic(uuid))
            shadowOf(gatt).responses.last()
        }
        // Those values become the service the speaker discovers on hostDevice, so the speaker
        // reads what the host itself answered.
        TestSupport.partyServiceOn(hostDevice, reads)
    }

    private lateinit var song: File

    /** The host phone, hosting "Test party" with one song in its library, as library.json left it. */
    private fun hostWithASong(): HostSession {
        // 20,000 bytes of a repeating pattern, so the final byte-for-byte comparison catches any
        // chunk written at the wrong offset.
        song = File(hostPhone.filesDir, "song.wav").apply { writeBytes(ByteArray(20_000) { (it * 7).toByte() }) }
        // The track is seeded as saved rather than imported, so the new Library must load it and
        // prepare it before hosting starts.
        TestSupport.savedLibrary(hostPhone.filesDir,
            LibraryTrack("t1", "Song", "Band", 180_000, song.path, "wav", 0))
        val library = Library(hostPhone)
        waitUntil { library.tracks.value.single().isPrepared }
        val host = HostSession(hostPhone, Settings(hostPhone), library, "Test party")
        host.start()
        // serveGattOf needs the server that exists once the session runs, so it comes after this
        // wait.
        waitUntil { host.state.value.running }
        serveGattOf(host)
        return host
    }

    private fun joinAndSync(host: HostSession) {
        joinFromTheJoinScreen()
        // The speaker reaches CONNECTED only after the radio reports the GATT link as up.
        shadowOf(hostDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitUntil { speaker.state.value.phase == SpeakerSession.Phase.CONNECTED }
        rule.onNodeWithText("Connected to Test party").assertExists()
        waitUntil { host.state.value.speakers.any { it.name == "Robolectric robolectric" } }
    }

    @Test
    fun speakerJoinsDownloadsPlaysAndReportsItsSettings() {
        val host = hostWithASong()
        // This phone already holds the first 5000 bytes from an earlier party (the host sends
        // the wav as it is).
        val cached = File(app.cacheDir, "tracks/${TrackKey.ofFile(song)}.wav")
        cached.parentFile!!.mkdirs()
        cached.writeBytes(song.readBytes().copyOf(5000))
        joinAndSync(host)
        // Back while in a party only moves the app to the background.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
        assertTrue(Party.role.value is Party.Role.Speaker)

        host.selectTrack("t1")
        waitUntil { speaker.state.value.state == "playing" }
        // The speaker reports holding 5000 bytes, and the host's first chunk starts at offset
        // 5000. Only the rest crosses the link, yet the cached file must end up equal to the whole
        // song.
        assertEquals(5000L, LinkedSocket.wire.filterIsInstance<Message.TrackHave>().single().bytes)
        assertEquals(5000L, LinkedSocket.wire.filterIsInstance<Message.TrackChunk>().first().offset)
        assertArrayEquals(song.readBytes(), cached.readBytes())
        rule.onNodeWithText("PLAYING").assertExists()
        rule.onNodeWithText("Song").assertExists()
        rule.onNodeWithText("Band").assertExists()
        // The seeded duration of 180,000 ms shows as 3:00.
        rule.onNodeWithText("3:00").assertExists()
        rule.onNodeWithText("Sync ±", substring = true).assertExists()

        host.togglePlayPause()
        waitUntil { speaker.state.value.state == "paused" }
        host.setVolume(0.5f)
        waitUntil { Message.Volume(0.5) in LinkedSocket.wire }

        // A delay change on the speaker's screen must reach the host as this speaker's delayMs and
        // also be saved in this phone's settings.
        rule.onNodeWithText("+10 ms").performClick()
        waitUntil { host.state.value.speakers.any { it.delayMs == 10 } }
        assertEquals(10, Party.settings.delayMs)
        // onNode needs exactly one match, so the screen must have a single node with SetProgress.
        // Setting it to 0.4 should be saved as localVolume.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        waitUntil { Party.settings.localVolume == 0.4f }

        rule.onNodeWithText("Leave party").performClick()
        rule.onNodeWithText("Start a party").assertExists()
        assertEquals(Party.Role.None, Party.role.value)
        // After the speaker leaves, the host's list must shrink back to a single entry.
        waitUntil { host.state.value.speakers.size == 1 }
        host.end()
    }

    @Test
    fun aHostThatEndsThePartyLeavesTheSpeakerDisconnected() {
        val host = hostWithASong()
        joinAndSync(host)
        host.end()
        // Ending the host closes the link, which moves the speaker to DISCONNECTED. "Find another
        // party" then clears the role and reopens the scan.
        waitUntil { speaker.state.value.phase == SpeakerSession.Phase.DISCONNECTED }
        rule.onNodeWithText("Disconnected from host").assertExists()
        rule.onNodeWithText("Rejoin").assertExists()
        rule.onNodeWithText("Find another party").performClick()
        rule.onNodeWithText("Looking for parties nearby…").assertExists()
        assertEquals(Party.Role.None, Party.role.value)
    }

    @Test
    fun aFailedConnectOffersTryAgain() {
        joinFromTheJoinScreen()
        // A failure status arrives together with STATE_DISCONNECTED, and the error text is
        // expected to echo that status.
        shadowOf(hostDevice).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        waitUntil { speaker.state.value.phase == SpeakerSession.Phase.FAILED }
        rule.onNodeWithText("Couldn't connect").assertExists()
        rule.onNodeWithText("Host disconnected (status 133)").assertExists()
        // "Try again" connects again, while "Cancel" goes back to the Join screen's scan.
        rule.onNodeWithText("Try again").performClick()
        rule.onNodeWithText("Connecting to Test party…").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Looking for parties nearby…").assertExists()
    }
}
