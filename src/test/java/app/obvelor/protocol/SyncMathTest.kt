package app.obvelor.protocol

import app.obvelor.audio.DriftPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncMathTest {
    @Test
    fun clockSyncKeepsTheLowestRttSampleOfItsWindow() {
        val c = ClockSync(windowNs = 1_000, minSamples = 3)
        // t1=0, t2=100, t3=110, t4=50: rtt 40, offset 80.
        assertEquals(ClockSync.Sample(80, 40, 50), c.add(0, 100, 110, 50))
        // The remote held the request longer than the round trip: rejected.
        assertNull(c.add(60, 200, 300, 100))
        c.add(200, 290, 291, 230)     // rtt 29, offset 75
        assertFalse(c.isSynced(230))
        c.add(300, 400, 401, 360)     // rtt 59
        assertTrue(c.isSynced(360))
        assertEquals(75L, c.offsetNs(360))
        assertEquals(29L, c.bestRttNs(360))
        // Past the window the first samples expire.
        assertEquals(59L, c.bestRttNs(1_300))
        assertFalse(c.isSynced(1_300))
        c.reset()
        assertNull(c.offsetNs(0))
    }

    @Test
    fun scheduleMapsHostTimeToMediaPosition() {
        assertEquals(3_500L, Schedule.positionMsAtHost(3_500_000_000, 1_000_000_000, 1_000))
        assertEquals(1_000L, Schedule.positionMsAtHost(0, 1_000_000_000, 1_000))
        // Host clock 2 s ahead, start at host 5 s from 10 s in, this device's delay 30 ms: media
        // 11 s is due out at local 5 - 2 + 1 - 0.03 s.
        val local = Schedule.localOutputTimeNs(11_000_000_000, 5_000_000_000, 10_000, 2_000_000_000, 30)
        assertEquals(3_970_000_000L, local)
        assertEquals(11_000_000_000L,
            Schedule.mediaPositionNsAt(local, 5_000_000_000, 10_000, 2_000_000_000, 30))
        assertEquals(48_000L, Schedule.mediaFrameAt(local, 5_000_000_000, 0, 2_000_000_000, 30, 48_000) -
            Schedule.mediaFrameAt(local - 1_000_000_000, 5_000_000_000, 0, 2_000_000_000, 30, 48_000))
        assertEquals(1_000_000_000L, Schedule.framesToNs(48_000, 48_000))
        assertEquals(1_500_000_000L, Schedule.presentationTimeNs(1_048, 1_000, 1_000_000_000, 96))
    }

    @Test
    fun driftPolicyChoosesNothingFineOrHard() {
        assertEquals(DriftPolicy.Action.None, DriftPolicy.decide(44, 44_100))
        assertEquals(DriftPolicy.Action.Fine(441), DriftPolicy.decide(441, 44_100))
        assertEquals(DriftPolicy.Action.Fine(-1764), DriftPolicy.decide(-1764, 44_100))
        assertEquals(DriftPolicy.Action.Hard(-1765), DriftPolicy.decide(-1765, 44_100))
    }
}
