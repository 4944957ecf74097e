/*
 * Checks that starting to host starts PartyService with the hosting extra set, that the service
 * runs in the foreground with a "Hosting a party" notification, and that stopping the party stops
 * the service.
 */
package app.obvelor

import android.app.Notification
import app.obvelor.TestSupport.app
import app.obvelor.service.PartyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartyServiceTest {
    @Test
    fun hostingKeepsTheServiceInTheForegroundUntilThePartyStops() {
        TestSupport.freshParty()
        TestSupport.bluetoothReady()
        Party.startHosting()
        val started = shadowOf(app).nextStartedService
        assertEquals(PartyService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(PartyService.EXTRA_HOSTING, false))

        // Robolectric only records the start request, so the test builds the service from that
        // intent and delivers the start command itself.
        val service = Robolectric.buildService(PartyService::class.java, started)
            .create().startCommand(0, 1).get()
        assertFalse(shadowOf(service).isForegroundStopped)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Hosting a party", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        // Drains stop requests recorded earlier, for example by freshParty's stopAll, so the next
        // one read can only come from this stopAll.
        while (shadowOf(app).nextStoppedService != null) Unit
        Party.stopAll()
        assertEquals(PartyService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className)
    }
}
