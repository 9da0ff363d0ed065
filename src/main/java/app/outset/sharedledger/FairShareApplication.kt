/*
 * Registers the app's notification channel when the process starts. Anything posted under
 * CHANNEL_ID then gets a high-importance channel with the default notification sound, vibration
 * and a badge. sendLocalNotification in FairShareMessagingService builds a channel with the same
 * id and the same settings again before each post.
 */
package app.outset.sharedledger

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager

class FairShareApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }


    private fun createNotificationChannels() {
        val soundUri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        )

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "FairShare Activity",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description =
                    "Expense updates, settlements, and settlement reminders"
                enableVibration(true)
                setShowBadge(true)
                setSound(soundUri, audioAttributes)
            }

        val notificationManager =
            getSystemService(NotificationManager::class.java)

        // getSystemService can return null, and then no channel is created here. Creating a
        // channel whose id already exists is allowed, and it does not reset the importance or
        // sound the user may have changed for it.
        notificationManager?.createNotificationChannel(channel)
    }

    companion object {
        /**
         * Also used by sendLocalNotification.
         */
        const val CHANNEL_ID = "fairshare_activity"
    }
}
