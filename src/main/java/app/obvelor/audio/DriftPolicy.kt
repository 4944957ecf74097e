/*
 * Classifies a signed timing error in audio frames as no correction, a fine correction or a hard
 * resync, by converting it to milliseconds and comparing its magnitude against the deadband and
 * hard thresholds.
 */
package app.obvelor.audio

import app.obvelor.protocol.Protocol
import kotlin.math.abs

/**
 * Pure drift-correction decision — no Android deps, unit-testable.
 */
object DriftPolicy {
    sealed class Action {
        data object None : Action()
        data class Fine(val frames: Long) : Action()   // skew in audio frames
        data class Hard(val frames: Long) : Action()   // skew above hardMs
    }

    const val DEADBAND_MS = 1.0

    fun decide(
        errFrames: Long,
        sampleRate: Int,
        hardMs: Int = Protocol.HARD_RESYNC_MS,
        deadbandMs: Double = DEADBAND_MS,
    ): Action {
        // At 48000 Hz, 96 frames gives 2 ms, which is above the 1 ms deadband, so the result is
        // Fine unless hardMs is below 2.
        val errMs = errFrames * 1000.0 / sampleRate
        return when {
            abs(errMs) > hardMs -> Action.Hard(errFrames)
            abs(errMs) > deadbandMs -> Action.Fine(errFrames)
            else -> Action.None
        }
    }
}
