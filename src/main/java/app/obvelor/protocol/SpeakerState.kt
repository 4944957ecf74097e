/*
 * Defines the speaker state labels as lowercase string constants, not an enum.
 */
package app.obvelor.protocol

object SpeakerState {
    const val IDLE = "idle"
    const val LOADING = "loading"
    const val READY = "ready"
    const val PLAYING = "playing"
    const val PAUSED = "paused"
    const val SYNCING = "syncing"
}
