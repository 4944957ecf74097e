package app.obvelor

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Looper
import app.obvelor.ble.HostServer
import app.obvelor.ble.SpeakerClient
import app.obvelor.library.Library
import app.obvelor.library.LibraryTrack
import app.obvelor.protocol.JsonObjectWriter
import app.obvelor.util.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/** What the host (Robolectric) does for every test, and small waits. */
object TestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Party is process-wide and Robolectric keeps it across tests, while every test gets a new
     * Application: its settings, library and client are made again for this test's context.
     */
    fun freshParty() {
        Party.stopAll()
        val uninitialized = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
        val makers = mapOf<String, () -> Any>(
            "settings" to { Settings(app) }, "library" to { Library(app) },
            "client" to { SpeakerClient(app) },
        )
        for ((name, make) in makers) {
            val lazy = Party::class.java.getDeclaredField("$name\$delegate")
                .apply { isAccessible = true }.get(null)
            lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, make)
            lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, uninitialized)
        }
    }

    /** The host's part: BLE present, Bluetooth on (short name, so the advert fits), permissions. */
    fun bluetoothReady(grant: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        adapter.name = "host"
        if (grant) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    }

    /** library.json as an earlier run left it: [tracks], not yet prepared, in [dir]. */
    fun savedLibrary(dir: File, vararg tracks: LibraryTrack) = File(dir, "library.json").writeText(
        tracks.joinToString(",", "[", "]") { t ->
            JsonObjectWriter().string("id", t.id).string("title", t.title).string("artist", t.artist)
                .long("durationMs", t.durationMs).string("sourcePath", t.sourcePath)
                .string("sourceExt", t.sourceExt).build()
        })

    /** The radio's part of a GATT link to [device]: the party service answers reads with [values]. */
    fun partyServiceOn(device: BluetoothDevice, values: Map<UUID, ByteArray>) {
        val service = BluetoothGattService(HostServer.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((uuid, value) in values) service.addCharacteristic(BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
        ).apply { this.value = value })
        shadowOf(device).setGattConnectionInterceptor { shadowOf(it).addDiscoverableService(service) }
    }

    /** Runs the main looper (moving its clock) until [done], for up to [timeoutMs] of real time. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
