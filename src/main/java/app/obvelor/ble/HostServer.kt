/*
 * Hosts a Bluetooth LE endpoint. It opens an L2CAP server socket, publishes that socket's PSM and
 * a small JSON info blob through two read-only GATT characteristics, and advertises the service
 * UUID so that peers can find it. The caller runs start first. It opens the socket, launches a
 * daemon accept thread, opens the GATT server and then begins advertising. The accept thread
 * passes each connection to onSocket, or turns it away with a BYE once activeCount reaches the
 * protocol's speaker limit. Any setup failure goes through fail, which reports to onError and
 * calls stop to tear down whatever was already opened.
 */
package app.obvelor.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid

import app.obvelor.protocol.Codec
import app.obvelor.protocol.JsonObjectWriter
import app.obvelor.protocol.Message
import app.obvelor.protocol.Protocol
import app.obvelor.util.Slog

import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * activeCount is polled once per accepted socket to decide admission, onSocket takes over each
 * admitted socket, and onError receives messages meant for the user.
 */
class HostServer(
    private val context: Context,
    private val partyName: String,
    private val activeCount: () -> Int,
    private val onSocket: (BluetoothSocket) -> Unit,
    private val onError: (String) -> Unit,
) {
    companion object {
        val SERVICE: UUID = UUID.fromString(Protocol.SERVICE_UUID)
        val PSM_CHAR: UUID = UUID.fromString(Protocol.PSM_CHAR_UUID)
        val INFO_CHAR: UUID = UUID.fromString(Protocol.INFO_CHAR_UUID)

        /** Small JSON read blob in INFO_CHAR. */
        fun infoJson(name: String): ByteArray =
            JsonObjectWriter().long("v", Protocol.VERSION.toLong()).string("name", name)
                .string("platform", "android").build().toByteArray(Charsets.UTF_8)

        /** 2-byte little-endian PSM. */
        fun psmBytes(psm: Int): ByteArray = byteArrayOf((psm and 0xFF).toByte(), ((psm shr 8) and 0xFF).toByte())
    }

    /**
     * If the system service or its adapter is null, start fails with "Bluetooth not available"
     * before anything is opened.
     */
    private val manager = context.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter? = manager?.adapter

    /**
     * serverSocket is written by start and stop and read by the accept thread, which exits as soon
     * as it sees null.
     */
    private var serverSocket: BluetoothServerSocket? = null
    private var acceptThread: Thread? = null
    @Volatile
    private var running = false
    /**
     * Used only to number accepted connections in the log.
     */
    private val acceptedCounter = AtomicInteger()

    private var gattServer: BluetoothGattServer? = null
    private var advertiseCallback: AdvertiseCallback? = null

    /**
     * Stays -1 until start has opened the L2CAP socket.
     */
    var psm: Int = -1
        private set

    /**
     * Set asynchronously by the advertise callback and cleared by stop, so it can lag behind
     * start's return value.
     */
    @Volatile
    var advertising: Boolean = false
        private set

    /**
     * Two zero bytes until start fills them, so a read made before then returns a PSM of 0.
     */
    private var psmValue: ByteArray = ByteArray(2)
    /**
     * Built once at construction, because partyName never changes.
     */
    private val infoValue: ByteArray = infoJson(partyName)

    /**
     * Opens the L2CAP server, the GATT server and starts advertising. Returns false on failure.
     */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        val a = adapter ?: return fail("Bluetooth not available")
        if (!a.isEnabled) return fail("Bluetooth is off")

        try {
            // The insecure variant lets peers connect without pairing, and the system assigns the
            // PSM dynamically.
            val ss = a.listenUsingInsecureL2capChannel()
            serverSocket = ss
            psm = ss.psm
            // Little-endian encoding: a PSM of 0x1081 becomes the bytes 0x81, 0x10.
            psmValue = psmBytes(psm)
            Slog.i("BLE", "L2CAP server listening on PSM $psm")
        } catch (e: IOException) {
            return fail("Could not open L2CAP server: ${e.message}")
        }

        // Set before the thread starts so that the loop's first check passes.
        running = true
        acceptThread = Thread({ acceptLoop() }, "ss-accept").apply {
            isDaemon = true
            start()
        }

        // On failure, openGattServer has already called fail, which closed the socket and stopped
        // the accept loop.
        if (!openGattServer()) return false
        // Advertising completes asynchronously, so true here only means that the request was
        // issued.
        startAdvertising(includeName = true)
        return true
    }

    /**
     * Returns false so that callers can write "return fail(...)" in a single step.
     */
    private fun fail(msg: String): Boolean {
        Slog.e("BLE", msg)
        onError(msg)
        stop()
        return false
    }

    @SuppressLint("MissingPermission")
    private fun acceptLoop() {
        while (running) {
            // stop nulls and closes the socket; the close makes accept throw, and the loop ends.
            val ss = serverSocket ?: break
            val socket: BluetoothSocket = try {
                ss.accept()
            } catch (e: IOException) {
                // After stop, the exception is expected, so the warning is logged only while
                // running is still true.
                if (running) Slog.w("BLE", "accept failed: ${e.message}")
                break
            }
            val n = acceptedCounter.incrementAndGet()
            Slog.i("BLE", "accepted L2CAP #$n from ${socket.remoteDevice?.address}")
            // A rejected socket never reaches onSocket, so the count that activeCount reports is
            // not affected by it.
            if (activeCount() >= Protocol.MAX_SPEAKERS) {
                Slog.w("BLE", "party full (7) → BYE")
                // The BYE is sent on its own thread so that a slow peer cannot block further
                // accepts. The 200 ms sleep gives the peer time to read the message before the
                // socket closes, and every error is swallowed because the socket is discarded
                // anyway.
                Thread {
                    try {
                        socket.outputStream.write(Codec.encode(Message.Bye))
                        socket.outputStream.flush()
                        Thread.sleep(200)
                    } catch (_: Exception) {
                    } finally {
                        try {
                            socket.close()
                        } catch (_: Exception) {
                        }
                    }
                }.start()
                continue
            }
            // From here on, the callee owns the socket and is responsible for closing it.
            onSocket(socket)
        }
    }

    @SuppressLint("MissingPermission")
    private fun openGattServer(): Boolean {
        val m = manager ?: return fail("Bluetooth not available")
        // The callback must be registered at open time, because read requests arrive through it.
        val gs = m.openGattServer(context, gattCallback) ?: return fail("Could not open GATT server")
        gattServer = gs
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)

        // Both characteristics allow reads only.
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                PSM_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
        )
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                INFO_CHAR,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ,
            )
        )
        // The platform call returns a Boolean, so anything other than true counts as failure.
        if (gs.addService(service) != true) {
            return fail("Could not add GATT service")
        }
        return true
    }

    @SuppressLint("MissingPermission")
    private fun startAdvertising(includeName: Boolean) {
        val advertiser: BluetoothLeAdvertiser? = adapter?.bluetoothLeAdvertiser
        // A null advertiser means the device cannot advertise, which is reported but does not undo
        // the socket or GATT server.
        if (advertiser == null) {
            onError("This phone cannot advertise over Bluetooth LE")
            return
        }
        // A timeout of 0 keeps advertising until stopAdvertising is called, and connectable is
        // needed so that peers can open GATT connections.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // Primary packet carries the service UUID; the name, if included, goes in the scan response.
        val primary = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(SERVICE))
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build()
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(includeName)
            .setIncludeTxPowerLevel(false)
            .build()
        val cb = makeAdvertiseCallback(includeName)
        // Kept so that stop can pass the same callback instance to stopAdvertising.
        advertiseCallback = cb
        advertiser.startAdvertising(settings, primary, scanResp, cb)
    }

    private fun makeAdvertiseCallback(includeName: Boolean): AdvertiseCallback =
        object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                advertising = true
                Slog.i("BLE", "advertising (name in scan response: $includeName)")
            }

            override fun onStartFailure(errorCode: Int) {
                advertising = false
                Slog.e("BLE", "advertising failed: $errorCode")
                when {
                    // If the device name makes the scan response too large, advertising is retried
                    // once without it. Because the retry passes false, a second size failure falls
                    // through to onError.
                    errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE && includeName -> {
                        // Retry without the name in the scan response.
                        startAdvertising(false)
                    }
                    errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> {
                        // Already advertising; nothing to report.
                    }
                    else -> onError("Bluetooth advertising failed (code $errorCode)")
                }
            }
        }

    private val gattCallback = object : BluetoothGattServerCallback() {
        // Only logs; GATT connections are used solely to read the characteristics.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Slog.d("BLE", "GATT ${device.address} state=$newState status=$status")
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            Slog.d("BLE", "GATT service added status=$status")
        }

        @SuppressLint("MissingPermission")
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // The values are read fresh on every request, so a PSM set after the service was added
            // is still served.
            val value = when (characteristic.uuid) {
                PSM_CHAR -> psmValue
                INFO_CHAR -> infoValue
                else -> null
            }
            // After stop has nulled the server, the request is dropped without a response.
            val gs = gattServer ?: return
            if (value == null) {
                gs.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, null)
                return
            }
            // Offsets support chunked long reads. For the 2-byte PSM, offset 2 returns an empty
            // success and offset 3 returns GATT_INVALID_OFFSET.
            if (offset > value.size) {
                gs.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
                return
            }
            gs.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Cleared first so that the accept loop treats the coming socket close as a shutdown
        // rather than an error.
        running = false
        try {
            // stop also runs from fail before advertising has begun, so a null callback is simply
            // skipped.
            advertiseCallback?.let { adapter?.bluetoothLeAdvertiser?.stopAdvertising(it) }
        } catch (e: Exception) {
            Slog.w("BLE", "stopAdvertising: ${e.message}")
        }
        advertiseCallback = null
        advertising = false

        try {
            // Closing the socket unblocks the pending accept on the accept thread.
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null

        try {
            // Services are cleared before close, and both failures are ignored so that teardown
            // always reaches the null assignment.
            gattServer?.clearServices()
            gattServer?.close()
        } catch (_: Exception) {
        }
        gattServer = null
    }
}
