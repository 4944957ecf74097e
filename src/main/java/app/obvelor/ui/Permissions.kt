package app.obvelor.ui

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** A readiness problem shown on Home, with the system screen that fixes it (if any). */
data class Problem(val message: String, val settings: Intent?)

/** Bluetooth readiness checks, and the system screens that fix them. */
object Permissions {
    fun hasBle(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    fun bluetoothOn(context: Context): Boolean =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true

    /** The runtime permissions that scanning, connecting and advertising need on this SDK. */
    fun all(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        ) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasBluetooth(context: Context): Boolean =
        all().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Android 10 and 11 find no Bluetooth devices while Location is off. */
    fun locationNeededButOff(context: Context): Boolean =
        Build.VERSION.SDK_INT in Build.VERSION_CODES.Q..Build.VERSION_CODES.R &&
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled != true

    fun locationSettings(): Intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

    fun bluetoothSettings(): Intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)

    fun appSettings(context: Context): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
}
