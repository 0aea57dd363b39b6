/*
 * Runs a foreground service whose ongoing notification keeps the app active in the background.
 * onCreate creates a low-importance channel, builds the notification with a tap action that opens
 * MainActivity and a Stop action, and then calls startForeground. Stop sends a STOP intent back to
 * onStartCommand, which broadcasts CLOSE within this package, removes the notification and stops
 * the service. Removing the app's task from recents also stops the service.
 */
package ax.maxim.deck

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps Deck active while it is in the background. Its notification
 * offers a Stop action that closes the app and stops the service.
 */
class BackgroundService : Service() {

    override fun onCreate() {
        super.onCreate()

        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL,
            "Background activity",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description =
                "Keeps chats and remote connections active while Deck is in the background"
            setShowBadge(false)
        }
        // Creating a channel with an existing CHANNEL id does not fail, so this call is safe to
        // repeat each time the service is created.
        manager.createNotificationChannel(channel)

        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking another one.
        // Request codes 0 and 1 keep this intent and the Stop intent separate.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, BackgroundService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${getString(R.string.app_name)} is active")
            .setContentText("Chats and remote connections can continue in the background.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build())
            .build()

        // From API 34 a foreground service must pass a service type to startForeground, so the
        // three-argument form is used only there.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or any action other than STOP, leaves the service running.
        if (intent?.action == STOP) {
            // setPackage limits the CLOSE broadcast to receivers in this app.
            sendBroadcast(Intent(CLOSE).setPackage(packageName))
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // START_NOT_STICKY keeps the system from recreating the service after it kills the
        // process.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task from recents stops the service.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "chatgpt-background"
        const val ID = 1
        const val STOP = "ax.maxim.deck.STOP_BACKGROUND"
        const val CLOSE = "ax.maxim.deck.CLOSE_BACKGROUND"
    }
}
