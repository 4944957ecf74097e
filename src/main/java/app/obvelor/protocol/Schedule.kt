package app.obvelor.protocol

import kotlin.math.max

/**
 * Shared timeline math.
 *
 * All times are nanoseconds.
 *
 * offsetNs is the estimated (hostClock - localClock): hostTime ~= localTime + offsetNs.
 */
object Schedule {
    private const val NS_PER_MS = 1_000_000L
    private const val NS_PER_S = 1_000_000_000L

    /**
     * Host time before the start counts as zero, so the result is never below positionMs. Example:
     * positionMs 1_000, 2.5 s after start gives 3_500.
     */
    fun positionMsAtHost(hostNowNs: Long, startAtHostNs: Long, positionMs: Long): Long =
        positionMs + max(0L, hostNowNs - startAtHostNs) / NS_PER_MS

    // Local time at which the audio at track position mediaPosNs should be sounding.
    // platformLatencyNs shifts output earlier to cancel the platform's extra output delay.
    fun localOutputTimeNs(
        mediaPosNs: Long, startAtHostNs: Long, positionMs: Long,
        offsetNs: Long, delayMs: Int, platformLatencyNs: Long = 0L
    ): Long =
        startAtHostNs - offsetNs + (mediaPosNs - positionMs * NS_PER_MS) - delayMs * NS_PER_MS - platformLatencyNs

    /**
     * Inverse of localOutputTimeNs with the same arguments: passing its result back as localNs
     * gives mediaPosNs again.
     */
    fun mediaPositionNsAt(
        localNs: Long, startAtHostNs: Long, positionMs: Long,
        offsetNs: Long, delayMs: Int, platformLatencyNs: Long = 0L
    ): Long =
        positionMs * NS_PER_MS + (localNs + delayMs * NS_PER_MS + platformLatencyNs
            - (startAtHostNs - offsetNs))

    // The frame position that should be sounding at local time localNs.
    fun mediaFrameAt(
        localNs: Long, startAtHostNs: Long, positionMs: Long,
        offsetNs: Long, delayMs: Int, sampleRate: Int
    ): Long = Math.floorDiv(
        mediaPositionNsAt(localNs, startAtHostNs, positionMs, offsetNs, delayMs) * sampleRate,
        NS_PER_S
    )

    /**
     * Truncates toward zero. Example: 48_000 frames at 48 kHz gives 1_000_000_000 ns. frames times
     * 1e9 overflows Long above about 9.2e9 frames.
     */
    fun framesToNs(frames: Long, sampleRate: Int): Long = frames * NS_PER_S / sampleRate

    // PTS-anchored presentation clock:
    //   presentationTimeNs(N) = tsNanoTime + (N - tsFrame) * NS_PER_S / sampleRate
    fun presentationTimeNs(
        writeIndex: Long, tsFrame: Long, tsNanoTime: Long, sampleRate: Int
    ): Long = tsNanoTime + (writeIndex - tsFrame) * NS_PER_S / sampleRate
}
