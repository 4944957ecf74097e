package app.obvelor

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the app's own ObveLorApp and MainActivity under Robolectric. It does only
 * the host's part (BLE present, Bluetooth on, permissions granted), then prints the first screen.
 * Run with `mvn -q test -Dtest=StartApp`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    init {
        val app = ApplicationProvider.getApplicationContext<ObveLorApp>()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("ObveLor is showing:")
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
            }
    }
}
