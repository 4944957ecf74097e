/*
 * Discovers hosts advertising HostServer.SERVICE over BLE and turns a chosen one into a connected
 * L2CAP socket. Scan results go through handle into the shared found map. publish takes a sorted
 * snapshot of that map and delivers it on the main thread, while pruneTask ages out stale entries.
 * connect runs a per-attempt sequence in which GATT and socket results are re-posted to the main
 * looper and dropped unless their captured attempt still equals connectAttempt. disconnect and
 * close bump that counter, so work still running from an older attempt is ignored.
 */
package app.obvelor.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import app.obvelor.protocol.JsonObjectReader
import app.obvelor.util.Slog
import java.io.IOException

/**
 * Finds ObveLor hosts over BLE and opens the data channel:
 * scan → connect GATT on the service UUID → read PSM characteristic →
 * read optional INFO characteristic → createInsecureL2capChannel(psm).
 */
@SuppressLint("MissingPermission")
class SpeakerClient(private val context: Context) {

    /**
     * The device is kept so the caller can pass it straight to connect, and lastSeenMs is what
     * pruneTask ages against.
     */
    data class FoundHost(
        val address: String,
        val name: String,
        val rssi: Int,
        val lastSeenMs: Long,
        val device: BluetoothDevice,
    )

    /**
     * Listener callbacks, the settled flag and the GATT step logic all run on this main-looper
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null when there is no BluetoothManager, and startScan then reports the same error as a
     * disabled adapter.
     */
    private val adapter: BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /** Scan results keyed by device address. */
    private val found = LinkedHashMap<String, FoundHost>()
    /**
     * Non-null exactly while a scan is running, and both pruneTask and stopScan key off it.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Holds only the current attempt's connection; disconnect nulls it before closing.
     */
    private var gatt: BluetoothGatt? = null

    /** While scanning, periodically drops hosts not seen for 10 s. */
    private val pruneTask = object : Runnable {
        override fun run() {
            // Returning without reposting is what ends the prune loop once stopScan clears
            // scanCallback.
            if (scanCallback == null) return
            val now = System.currentTimeMillis()
            var changed = false
            synchronized(found) {
                // Because the check runs every 2 s against a 10 s window, a host last seen at t=0
                // disappears at the first run after t=10 s, for example at t=12 s.
                if (found.values.removeAll { now - it.lastSeenMs > 10_000L }) changed = true
            }
            if (changed) publish()
            main.postDelayed(this, 2000)
        }
    }

    var onHosts: ((List<FoundHost>) -> Unit)? = null
    /**
     * This is invoked directly rather than posted, so it runs on the caller's thread from
     * startScan, or on the scanner's callback thread from onScanFailed.
     */
    var onScanError: ((String) -> Unit)? = null

    @SuppressLint("MissingPermission")
    fun startScan() {
        val a = adapter
        if (a == null || !a.isEnabled) {
            onScanError?.invoke("Bluetooth is off")
            return
        }
        val scanner = a.bluetoothLeScanner
        if (scanner == null) {
            onScanError?.invoke("Bluetooth LE scanner unavailable")
            return
        }
        // Stopping first unregisters any earlier callback and its prune task, so a repeated
        // startScan leaves only one of each running.
        stopScan()
        synchronized(found) { found.clear() }

        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = handle(result)
            // Batched results take the same path as single ones, so each result updates the map
            // and triggers a publish.
            override fun onBatchScanResults(results: MutableList<ScanResult>) =
                results.forEach { handle(it) }
            override fun onScanFailed(errorCode: Int) {
                Slog.e("BLE", "scan failed: $errorCode")
                onScanError?.invoke("Bluetooth scan failed (code $errorCode)")
            }
        }
        scanCallback = cb
        // Only advertisements that carry the host service UUID reach handle.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(HostServer.SERVICE))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(listOf(filter), settings, cb)
        Slog.i("BLE", "scanning for hosts")
        main.postDelayed(pruneTask, 2000)
    }

    private fun handle(r: ScanResult) {
        val device = r.device ?: return
        // The advertised name wins, then the cached device name, then a fixed label. Blank strings
        // count as absent.
        val name = r.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
            ?: device.name?.takeIf { it.isNotBlank() }
            ?: "ObveLor host"
        synchronized(found) {
            // Keyed by address, so a repeat sighting replaces the entry with fresh rssi and
            // timestamp while LinkedHashMap keeps its original position.
            found[device.address] =
                FoundHost(device.address, name, r.rssi, System.currentTimeMillis(), device)
        }
        publish()
    }

    private fun publish() {
        // The sorted copy is made under the lock, so later map changes cannot alter the list
        // handed to onHosts. The strongest signal comes first.
        val list = synchronized(found) { found.values.sortedByDescending { it.rssi } }
        main.post { onHosts?.invoke(list) }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // This is a no-op when not scanning. Clearing the field before stopping also stops an
        // already-queued pruneTask run from rescheduling.
        val cb = scanCallback ?: return
        scanCallback = null
        main.removeCallbacks(pruneTask)
        try {
            adapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (e: Exception) {
            Slog.w("BLE", "stopScan: ${e.message}")
        }
    }

    /**
     * Per attempt, at most one of onConnected or onFailed fires. onGattDisconnected can follow
     * only after onConnected.
     */
    interface ConnectListener {
        /** Called on the main thread once the L2CAP channel is open. */
        fun onConnected(socket: BluetoothSocket, partyName: String, platform: String)
        fun onFailed(message: String)
        /** Called when the BLE link drops after a successful connect. */
        fun onGattDisconnected()
    }

    // Bumped on every connect/disconnect so callbacks of older attempts are ignored
    @Volatile
    private var connectAttempt = 0

    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice, listener: ConnectListener) {
        stopScan()
        disconnect()
        // disconnect has already bumped the counter, and this bump gives the new attempt its own
        // value to capture.
        connectAttempt++
        val attempt = connectAttempt
        Slog.i("BLE", "connecting GATT to ${device.address}")

        // psm is set by the PSM read, and partyName and platform may be overwritten by the INFO
        // read before the socket opens.
        var psm = -1
        var partyName = device.name ?: "ObveLor host"
        var platform = ""
        var settled = false  // ensures exactly one outcome reported per attempt

        fun fail(message: String) {
            // Besides the once-only check, a stale attempt's failure is swallowed. Calling
            // disconnect bumps the counter, so every later callback of this attempt is dropped
            // too.
            if (settled || attempt != connectAttempt) return
            settled = true
            Slog.e("BLE", "connect failed: $message")
            disconnect()
            listener.onFailed(message)
        }

        val timeout = Runnable { fail("Timed out connecting to host") }

        fun openL2cap() {
            // psm is copied so the socket thread uses the value read from the host.
            val p = psm
            Thread({
                var lastError: Exception? = null
                // Up to three tries, sleeping 400, 800 and 1200 ms after each failure, which is
                // 2.4 s in all before giving up.
                for (i in 1..3) {
                    // Checked before every try so that a cancel or a new connect stops the
                    // retries.
                    if (attempt != connectAttempt) return@Thread
                    try {
                        val socket = device.createInsecureL2capChannel(p)
                        // A socket whose connect failed is closed before the next try.
                        try {
                            socket.connect()
                        } catch (e: IOException) {
                            runCatching { socket.close() }
                            throw e
                        }
                        main.post {
                            main.removeCallbacks(timeout)
                            // The attempt may have been superseded or already failed, for example
                            // by the timeout, while the socket was connecting. The open socket is
                            // then closed instead of being delivered.
                            if (attempt != connectAttempt || settled) {
                                runCatching { socket.close() }  // cancelled mid-connect
                                return@post
                            }
                            settled = true
                            Slog.i("BLE", "L2CAP open to PSM $p ($partyName)")
                            listener.onConnected(socket, partyName, platform)
                        }
                        return@Thread
                    } catch (e: IOException) {
                        lastError = e
                        Slog.w("BLE", "L2CAP connect attempt $i failed: ${e.message}")
                        Thread.sleep(400L * i)
                    }
                }
                // Reached only after all three tries threw, so lastError holds the last
                // IOException.
                main.post {
                    main.removeCallbacks(timeout)
                    fail("Could not open data channel: ${lastError?.message}")
                }
            }, "ss-l2cap-connect").apply { isDaemon = true }.start()
        }

        fun onRead(
            c: BluetoothGattCharacteristic,
            value: ByteArray?,
            status: Int,
            g: BluetoothGatt,
        ) {
            // A failed PSM read ends the attempt. A failed INFO read still opens L2CAP with the
            // default name and an empty platform.
            if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                // the info char is optional; its failure is not fatal
                if (c.uuid == HostServer.INFO_CHAR) openL2cap() else {
                    fail("Could not read host PSM (status $status)")
                }
                return
            }
            when (c.uuid) {
                HostServer.PSM_CHAR -> {
                    if (value.size < 2) { fail("Bad PSM value"); return }
                    // Little-endian 16-bit: bytes 0x80 0x10 give 0x1080 = 4224. Bytes past the
                    // second are ignored.
                    psm = (value[0].toInt() and 0xff) or ((value[1].toInt() and 0xff) shl 8)
                    Slog.i("BLE", "host PSM = $psm")
                    val info = g.getService(HostServer.SERVICE)
                        ?.getCharacteristic(HostServer.INFO_CHAR)
                    // If INFO is absent or its read cannot be queued, the flow skips straight to
                    // the socket.
                    if (info == null || !g.readCharacteristic(info)) openL2cap()
                }
                HostServer.INFO_CHAR -> {
                    try {
                        // A parse error keeps the defaults. A blank name is ignored, and a missing
                        // platform leaves platform empty.
                        val o = JsonObjectReader.parse(String(value, Charsets.UTF_8))
                        o.stringOrNull("name")?.takeIf { it.isNotBlank() }?.let { partyName = it }
                        platform = o.stringOrNull("platform") ?: ""
                    } catch (e: Exception) {
                        Slog.w("BLE", "bad INFO json: ${e.message}")
                    }
                    openL2cap()
                }
            }
        }

        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Posting keeps attempt checks and settled updates on the main thread, in callback
                // order.
                main.post {
                    if (attempt != connectAttempt) return@post
                    Slog.d("BLE", "GATT state=$newState status=$status")
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // Short delay before service discovery
                            main.postDelayed({
                                // The attempt is rechecked because it may have been cancelled
                                // during the 300 ms delay.
                                if (attempt != connectAttempt) return@postDelayed
                                if (!g.discoverServices()) fail("Service discovery failed")
                            }, 300)
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // Before settling, a drop fails the attempt. After onConnected, it is
                            // reported as a link loss.
                            if (!settled) fail("Host disconnected (status $status)")
                            else listener.onGattDisconnected()
                        }
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                main.post {
                    if (attempt != connectAttempt) return@post
                    val psmChar = g.getService(HostServer.SERVICE)
                        ?.getCharacteristic(HostServer.PSM_CHAR)
                    // A failed discovery and a missing PSM characteristic are both treated as the
                    // device not being a host.
                    if (status != BluetoothGatt.GATT_SUCCESS || psmChar == null) {
                        fail("This device is not a ObveLor host")
                    } else if (!g.readCharacteristic(psmChar)) {
                        fail("Could not read host PSM")
                    }
                }
            }

            override fun onCharacteristicRead(
                g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int,
            ) {
                // This is the API 33+ form, where the value arrives as a parameter.
                main.post { if (attempt == connectAttempt) onRead(c, value, status, g) }
            }

            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int,
            ) {
                // Pre-API-33 delivery: read the value from the characteristic object.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
                // On older releases the value is taken from the characteristic here, before
                // posting. From API 33 on, the early return stops the same read from being handled
                // twice.
                val value = c.value
                main.post { if (attempt == connectAttempt) onRead(c, value, status, g) }
            }
        }

        // The timeout is armed before the GATT connect. Only the socket thread's posts remove it;
        // in other cases the guards in fail make it a no-op.
        main.postDelayed(timeout, 20_000)
        // autoConnect is false, so this is a direct connect over LE transport.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) fail("Could not start Bluetooth connection")
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // The counter is bumped even with no gatt, so a socket thread or posted callbacks from an
        // older attempt are still discarded.
        connectAttempt++  // invalidate in-flight attempts
        val g = gatt ?: return
        gatt = null
        try {
            // disconnect is followed by close so the GATT client is released. Errors are only
            // logged.
            g.disconnect()
            g.close()
        } catch (e: Exception) {
            Slog.w("BLE", "gatt close: ${e.message}")
        }
    }

    fun close() {
        stopScan()
        disconnect()
        // This drops every pending runnable on this handler, including the timeout, pruneTask and
        // any posted results.
        main.removeCallbacksAndMessages(null)
    }
}
