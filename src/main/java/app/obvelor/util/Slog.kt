package app.obvelor.util

import android.util.Log

/** Thin namespaced logging wrapper — all logs land under the single tag "ObveLor". */
object Slog {
    const val TAG = "ObveLor"

    const val SESSION = "Session"
    const val TRANSFER = "Transfer"
    const val PLAYER = "Player"
    const val BLE = "BLE"
    const val SYNC = "Sync"

    /**
     * The area goes in brackets before the message, e.g. d(SYNC, "ready") logs "[Sync] ready".
     */
    fun d(area: String, msg: String) { Log.d(TAG, "[$area] $msg") }
    fun i(area: String, msg: String) { Log.i(TAG, "[$area] $msg") }
    fun w(area: String, msg: String, t: Throwable? = null) { Log.w(TAG, "[$area] $msg", t) }
    fun e(area: String, msg: String, t: Throwable? = null) { Log.e(TAG, "[$area] $msg", t) }
}
