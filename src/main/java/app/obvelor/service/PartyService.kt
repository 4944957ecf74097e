/*
 * Runs a foreground service whose only work is an ongoing notification saying whether this phone
 * hosts or plays. The companion's start passes the role as an extra through
 * startForegroundService. onStartCommand then builds the channel, the tap intent and the
 * notification, and calls startForeground. stop ends the service.
 */
package app.obvelor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import app.obvelor.MainActivity
import app.obvelor.R

/**
 * Keeps the process in the foreground, with an ongoing notification, while this phone hosts a
 * party or plays in one. Party starts and stops it.
 */
class PartyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without the extra, counts as playing.
        val hosting = intent?.getBooleanExtra(EXTRA_HOSTING, false) ?: false
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Party", NotificationManager.IMPORTANCE_LOW)
        )
        // A tap reopens the running activity, which shows the current role's screen.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (hosting) "Hosting a party" else "Playing in a party")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Every start promotes the service, which startForegroundService requires. A repeat start
        // with the other role replaces the text, since the notification id stays the same.
        startForeground(NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // If the system kills the process, the service is not recreated; only start brings it
        // back.
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_HOSTING = "hosting"
        private const val CHANNEL = "party"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context, hosting: Boolean) {
            context.startForegroundService(
                Intent(context, PartyService::class.java).putExtra(EXTRA_HOSTING, hosting)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PartyService::class.java))
        }
    }
}
