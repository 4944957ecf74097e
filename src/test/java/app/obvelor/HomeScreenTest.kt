/*
 * Checks the home screen through MainActivity under Robolectric. It covers the default texts and
 * starting a party. It also checks that missing Bluetooth LE, Bluetooth turned off and refused
 * permissions each stop the user with a card instead of a role. The last test checks that a
 * recreated activity goes back to the running party's screen.
 */
package app.obvelor

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.obvelor.TestSupport.adapter
import app.obvelor.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * Party is reset in the constructor, before the rule below is even created, so each test
     * starts its activity from a fresh party.
     */
    init {
        TestSupport.freshParty()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeWithTheDeviceName() {
        rule.onNodeWithText("ObveLor").assertIsDisplayed()
        // The name field's default is the device name Robolectric reports.
        rule.onNodeWithText("Robolectric robolectric").assertIsDisplayed()
        rule.onNodeWithText("Start a party").assertIsDisplayed()
        rule.onNodeWithText("Join a party").assertIsDisplayed()
    }

    @Test
    fun startAPartySavesTheNameAndOpensTheHostScreen() {
        TestSupport.bluetoothReady()
        rule.onNodeWithText("Robolectric robolectric").performTextReplacement("Ana")
        rule.onNodeWithText("Start a party").performClick()
        rule.onNodeWithText("Ana's party").assertIsDisplayed()
        assertEquals("Ana", Party.settings.name)
        assertTrue(Party.role.value is Party.Role.Hosting)
    }

    @Test
    fun withoutBleTheCardSaysSo() {
        TestSupport.bluetoothReady()
        // Bluetooth is ready apart from the LE feature, so the LE check alone blocks joining and
        // the role stays None.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        rule.onNodeWithText("Join a party").performClick()
        rule.onNodeWithText("This device does not support Bluetooth LE.").assertExists()
        assertEquals(Party.Role.None, Party.role.value)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndARefusalOffersSettings() {
        TestSupport.bluetoothReady()
        shadowOf(adapter).setEnabled(false)
        rule.onNodeWithText("Start a party").performClick()
        // Start asks the system to enable Bluetooth; cancelling that request makes Home show the
        // off card with a settings link.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        rule.onNodeWithText("Bluetooth is off. Turn it on to host or join a party.").assertExists()
        rule.onNodeWithText("Open settings").assertExists()
        assertEquals(Party.Role.None, Party.role.value)
    }

    @Test
    fun aRefusedPermissionShowsThePermissionCard() {
        TestSupport.bluetoothReady(grant = false)
        rule.onNodeWithText("Join a party").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Every requested permission is denied in one result, as if the user refused the dialog.
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        rule.onNodeWithText("Nearby devices", substring = true).assertExists()
        rule.onNodeWithText("Open settings").assertExists()
    }

    @Test
    fun aRecreatedActivityReopensTheRunningPartysScreen() {
        TestSupport.bluetoothReady()
        // Hosting starts on the UI thread. Recreation must then bring the host screen back from
        // Party's role rather than returning to Home.
        rule.runOnUiThread { Party.startHosting() }
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Robolectric robolectric's party").assertIsDisplayed()
        rule.onNodeWithText("End party").assertIsDisplayed()
    }
}
