package app.obvelor.protocol

/**
 * NTP-style clock synchronization.
 *
 * Each measurement uses four timestamps (t1 request sent, t2/t3 remote receive/send,
 * t4 response received) and is stored with its RTT and offset in a sliding window
 * (30 s by default). The sample with the lowest RTT in the window supplies the offset.
 * The number of samples in the window decides whether the clock counts as synced
 * (at least [minSamples], 5 by default).
 */
class ClockSync(
    private val windowNs: Long = Protocol.SYNC_WINDOW_NS,
    private val minSamples: Int = Protocol.SYNC_MIN_SAMPLES,
) {
    data class Sample(val offsetNs: Long, val rttNs: Long, val atLocalNs: Long)

    private val samples = ArrayDeque<Sample>()

    /**
     * Adds a measurement from the four timestamps (all in ns).
     * Returns the sample or null if the sample is inconsistent
     * (negative round-trip time).
     */
    @Synchronized
    fun add(t1: Long, t2: Long, t3: Long, t4: Long): Sample? {
        /**
         * Example: t1=0, t2=100, t3=110, t4=50 gives rtt = 50 - 10 = 40 and offset = (100 + 60) /
         * 2 = 80.
         */
        val rtt = rttOf(t1, t2, t3, t4)
        /**
         * A negative RTT means the remote hold time (t3 - t2) exceeds the local round trip, so the
         * sample is dropped and never stored.
         */
        if (rtt < 0) return null
        val sample = Sample(offsetOf(t1, t2, t3, t4), rtt, atLocalNs = t4)
        samples.addLast(sample)
        /**
         * Expiry scans only from the front, so window order relies on t4 increasing from call to
         * call.
         */
        prune(t4)
        return sample
    }

    @Synchronized
    fun prune(nowLocalNs: Long) {
        // Strict comparison: a sample exactly windowNs old is kept.
        while (samples.isNotEmpty() && nowLocalNs - samples.first().atLocalNs > windowNs) {
            samples.removeFirst()
        }
    }

    /** Number of valid samples in the window. */
    @Synchronized
    fun sampleCount(nowLocalNs: Long): Int {
        prune(nowLocalNs)
        return samples.size
    }

    /** Sample with the lowest RTT in the window – decisive for the offset. */
    @Synchronized
    fun best(nowLocalNs: Long): Sample? {
        prune(nowLocalNs)
        // On equal RTTs the oldest sample wins; null when the window is empty.
        return samples.minByOrNull { it.rttNs }
    }

    /** Sync readiness: at least [minSamples] measurements in the window. */
    @Synchronized
    fun isSynced(nowLocalNs: Long): Boolean = sampleCount(nowLocalNs) >= minSamples

    /** The currently used offset correction (local ns = remote ns – offset), or null. */
    fun offsetNs(nowLocalNs: Long): Long? = best(nowLocalNs)?.offsetNs

    fun bestRttNs(nowLocalNs: Long): Long? = best(nowLocalNs)?.rttNs

    @Synchronized
    fun reset() = samples.clear()

    companion object {
        /** offset = ((t2 - t1) + (t3 - t4)) / 2 – positive = remote ahead. */
        fun offsetOf(t1: Long, t2: Long, t3: Long, t4: Long): Long =
            (t2 - t1 + (t3 - t4)) / 2

        /** RTT = (t4 - t1) - (t3 - t2). */
        fun rttOf(t1: Long, t2: Long, t3: Long, t4: Long): Long =
            (t4 - t1) - (t3 - t2)
    }
}
