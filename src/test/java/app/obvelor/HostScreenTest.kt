/*
 * Drives the host side of the app through MainActivity's Compose UI under Robolectric. It covers
 * starting a party, importing songs through the system document picker, playing, pausing, skipping
 * and removing tracks, showing a file that can't be prepared, reloading the library and ending the
 * party. Each test checks the screen text and also the process-wide Party state: the role, the
 * library tracks and the host session state. Asynchronous work is awaited with waitUntil, which
 * advances the main looper until the condition holds.
 */
package app.obvelor

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.obvelor.TestSupport.app
import app.obvelor.TestSupport.waitUntil
import app.obvelor.library.Library
import app.obvelor.session.HostSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough that the whole list is composed.
@Config(qualifiers = "w400dp-h3000dp")
@RunWith(RobolectricTestRunner::class)
class HostScreenTest {
    /**
     * Runs in the constructor, before the rule below launches MainActivity, so the activity starts
     * against a reset Party and a ready adapter.
     */
    init {
        TestSupport.freshParty()
        TestSupport.bluetoothReady()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Valid only after startParty; while the role is anything but Hosting, the cast throws
     * ClassCastException.
     */
    private val session: HostSession get() = (Party.role.value as Party.Role.Hosting).session

    private fun startParty() {
        rule.onNodeWithText("Start a party").performClick()
        rule.onNodeWithText("Robolectric robolectric's party").assertExists()
    }

    /** "Add songs", and the system picker answers with [result]. */
    private fun pick(result: Intent) {
        rule.onNodeWithText("Add songs").performClick()
        // The shadow records the picker launch instead of showing it. The test checks that it is
        // an open-document request, then answers it with result as if the user had chosen files.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
    }

    /** Picks two files through the system picker and waits until both are prepared. */
    private fun importTwo() {
        // Both files go into one ClipData, which is the multi-select form of the picker's answer.
        // The tests later match the titles "one" and "two", without the extensions.
        val picked = ClipData.newRawUri("", AudioFiles.add("one.wav", 3000))
        picked.addItem(ClipData.Item(AudioFiles.add("two.mp3", 5000)))
        pick(Intent().apply { clipData = picked })
        // Counts prepared tracks, not all tracks, so the tests go on only once both are playable.
        waitUntil { Party.library.tracks.value.count { it.isPrepared } == 2 }
    }

    @Test
    fun hostAdvertisesAndListsThisDevice() {
        startParty()
        // Advertising starts asynchronously after the party starts, so the label is checked only
        // once the session reports it.
        waitUntil { session.state.value.advertising }
        rule.onNodeWithText("Advertising — speakers can join").assertExists()
        rule.onNodeWithText("This device").assertExists()
        // From a fresh party's delay of 0, one press of +10 ms gives 10, which the row then shows
        // as "idle · delay 10 ms".
        rule.onNodeWithText("+10 ms").performClick()
        waitUntil { session.state.value.delayMs == 10 }
        rule.onNodeWithText("idle · delay 10 ms").assertExists()
    }

    @Test
    fun importedTracksPlayPauseSkipAndRemove() {
        startParty()
        importTwo()
        rule.onNodeWithText("one").performClick()
        waitUntil { session.state.value.mode == HostSession.Mode.PLAYING }
        assertEquals("one", session.state.value.currentTitle)
        rule.onNodeWithText("Pause").performClick()
        waitUntil { session.state.value.mode == HostSession.Mode.PAUSED }
        // Next from PAUSED is expected to move to "two" and also to resume playing.
        rule.onNodeWithText("Next").performClick()
        waitUntil { session.state.value.currentTitle == "two" }
        waitUntil { session.state.value.mode == HostSession.Mode.PLAYING }
        // Index 0 is the first row's button, the one for "one". Removing it while "two" plays must
        // leave only "two" in the library and drop the row.
        rule.onAllNodesWithText("Remove")[0].performClick()
        waitUntil { Party.library.tracks.value.map { it.title } == listOf("two") }
        rule.onNodeWithText("one").assertDoesNotExist()
    }

    @Test
    fun aFileThatCannotBePreparedShowsWhy() {
        startParty()
        // A single file comes back as Intent data rather than ClipData, which covers the picker's
        // single-choice answer.
        pick(Intent().setData(AudioFiles.add("notes.txt", 100)))
        // The file stays listed as a track that carries an error, shown as "Unsupported format".
        waitUntil { Party.library.tracks.value.singleOrNull()?.error != null }
        rule.onNodeWithText("Unsupported format").assertExists()
        // Playing it anyway sets a session error, which the screen shows as "Can't play this
        // file".
        rule.onNodeWithText("notes").performClick()
        waitUntil { session.state.value.error != null }
        rule.onNodeWithText("Can't play this file").assertExists()
    }

    @Test
    fun theLibrarySurvivesARestart() {
        startParty()
        importTwo()
        // A new Library on the same context reads back what was saved, and both the keys and the
        // order must match.
        val again = Library(app).tracks.value
        assertEquals(Party.library.tracks.value.map { it.trackKey }, again.map { it.trackKey })
        assertEquals(listOf("one", "two"), again.map { it.title })
    }

    @Test
    fun endingThePartyAsksThenReturnsHome() {
        startParty()
        // Ending asks first. "Stay" keeps the Hosting role, while "End" returns to the home screen
        // with the role set to None.
        rule.onNodeWithText("End party").performClick()
        rule.onNodeWithText("End the party?").assertExists()
        rule.onNodeWithText("Stay").performClick()
        assertEquals(true, Party.role.value is Party.Role.Hosting)
        rule.onNodeWithText("End party").performClick()
        rule.onNodeWithText("End").performClick()
        rule.onNodeWithText("Start a party").assertExists()
        assertEquals(Party.Role.None, Party.role.value)
    }
}
