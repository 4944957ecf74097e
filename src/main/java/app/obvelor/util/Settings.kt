/*
 * Stores this device's identity and playback preferences in a private SharedPreferences file, one
 * key per property. Missing keys fall back to defaults: a random UUID saved on first read, a
 * system or hardware-derived name, the protocol's minimum delay, and full volume. Setters trim or
 * clamp values before an asynchronous apply().
 */
package app.obvelor.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.obvelor.protocol.Protocol
import java.util.UUID

class Settings(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("obvelor", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    val deviceId: String
        get() {
            var id = prefs.getString("deviceId", null)
            // The first read generates and saves an id, so later reads return the same value.
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString("deviceId", id).apply()
            }
            return id
        }

    var name: String
        get() = prefs.getString("name", null)?.takeIf { it.isNotBlank() } ?: defaultDeviceName()
        set(v) = prefs.edit().putString("name", v.trim()).apply()

    /**
     * Clamping on read as well keeps a stored out-of-range value within protocol bounds.
     */
    var delayMs: Int
        get() = prefs.getInt("delayMs", 0).coerceIn(Protocol.DELAY_MIN_MS, Protocol.DELAY_MAX_MS)
        set(v) = prefs.edit().putInt("delayMs", v.coerceIn(Protocol.DELAY_MIN_MS, Protocol.DELAY_MAX_MS)).apply()

    var localVolume: Float
        get() = prefs.getFloat("localVolume", 1.0f)
        set(v) = prefs.edit().putFloat("localVolume", v.coerceIn(0f, 1f)).apply()

    var groupVolume: Float
        get() = prefs.getFloat("groupVolume", 1.0f)
        set(v) = prefs.edit().putFloat("groupVolume", v.coerceIn(0f, 1f)).apply()

    private fun defaultDeviceName(): String {
        val userDefined = try {
            android.provider.Settings.Global.getString(appContext.contentResolver, "device_name")
        } catch (e: Exception) {
            null
        }
        if (!userDefined.isNullOrBlank()) return userDefined
        // For example, manufacturer "acme" and model "X1" give "Acme X1".
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { c -> c.uppercase() }
        return "$manufacturer ${Build.MODEL}"
    }
}
