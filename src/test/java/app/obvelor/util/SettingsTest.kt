/*
 * Checks that Settings clamps and normalises values as they are written: delay to -200..500 ms,
 * volume to at most 1, names trimmed with a blank name falling back to a default. The device id
 * must be non-blank and stay the same across instances.
 */
package app.obvelor.util

import app.obvelor.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsKeepTheirRanges() {
        val s = Settings(app)
        s.delayMs = 900
        assertEquals(500, s.delayMs)
        s.delayMs = -900
        assertEquals(-200, s.delayMs)
        s.localVolume = 1.5f
        assertEquals(1f, s.localVolume)
        s.name = "  Bo  "
        assertEquals("Bo", s.name)
        s.name = " "
        assertEquals("Robolectric robolectric", s.name)
        assertEquals(s.deviceId, Settings(app).deviceId)
        assertFalse(s.deviceId.isBlank())
    }
}
