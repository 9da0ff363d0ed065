/*
 * Receives Firebase push messages and token changes, and holds the helpers that post a local
 * notification and keep the user's tokens in the users/{uid} Firestore document under fcmTokens.
 * An incoming message becomes a title, a body and an optional groupId. sendLocalNotification then
 * makes sure the channel exists, builds a tap intent to MainActivity that carries the groupId, and
 * posts the notification; MainActivity.handleDeepLink reads that extra to open the group. Tokens
 * are written on a new token and on every MainActivity resume, and removed on sign-out through
 * removeTokenForUser.
 */
package app.outset.sharedledger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FairShareMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FairShareFCM", "New FCM token received")

        // With nobody signed in the token is dropped here. MainActivity.onResume fetches the
        // current token and stores it once a user is present.
        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        updateTokenForUser(userId = currentUser.uid, token = token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("FairShareFCM", "FCM message received: ${remoteMessage.data}")

        // Each text prefers the notification payload, then the data payload's title or body key,
        // then a fixed default, so a data-only message still shows text.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "FairShare"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "New activity in your group"
        val groupId = remoteMessage.data["groupId"]
        sendLocalNotification(this, title, body, groupId)
    }
    companion object {
        fun sendLocalNotification(
            context: Context,
            title: String,
            body: String,
            groupId: String? = null
        ) {
            // The channel is created on every call with the same settings as in
            // FairShareApplication, so it exists before notify runs.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val channel = NotificationChannel(
                FairShareApplication.CHANNEL_ID,
                "FairShare Activity",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Expense updates, settlements, and settlement reminders"
                enableVibration(true)
                setShowBadge(true)

                setSound(
                    soundUri,
                    audioAttributes
                )
            }

            manager.createNotificationChannel(channel)

            // NEW_TASK lets a non-activity context such as this service start the activity.
            // CLEAR_TOP clears any activities above an existing MainActivity in its task;
            // handleDeepLink then reads the extra from onCreate or onNewIntent.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP

                // Without a groupId the tap only opens the app.
                if (groupId != null) {
                    putExtra("groupId", groupId)
                }
            }

            // Intents that differ only in their extras match the same PendingIntent unless the
            // request code differs. The time-based code runs from 0 to 9999 and gives each
            // notification its own PendingIntent unless two codes coincide; in that case
            // FLAG_UPDATE_CURRENT puts the newer extras into the shared one. FLAG_IMMUTABLE sets
            // the mutability flag that recent Android versions require.
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    (System.currentTimeMillis() % 10000).toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )

            val notification =
                NotificationCompat.Builder(
                    context,
                    FairShareApplication.CHANNEL_ID
                )
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(body)
                    )
                    .setPriority(
                        NotificationCompat.PRIORITY_MAX
                    )
                    .setDefaults(
                        NotificationCompat.DEFAULT_ALL
                    )
                    .setSound(
                        RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION
                        )
                    )
                    .setAutoCancel(true)

                    .setContentIntent(
                        pendingIntent
                    )
                    .setColor(
                        0xFF00665E.toInt()
                    )

                    .build()

            // The notification id is derived the same way, in the range 0 to 9999. Posting with an
            // id that is already showing replaces that notification instead of adding a new one.
            manager.notify((System.currentTimeMillis() % 10000).toInt(), notification)
        }

        /**
         * A set with merge and arrayUnion creates the document if it is missing, adds the token
         * only when it is not already in the list, and leaves the other fields untouched. Failures
         * are only logged and are not retried.
         */
        fun updateTokenForUser(userId: String, token: String) {
            if (userId.isBlank() || token.isBlank()) return

            FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .set(
                    mapOf("fcmTokens" to FieldValue.arrayUnion(token)),
                    SetOptions.merge()
                )
                .addOnFailureListener { error ->
                    Log.e("FairShareFCM", "Failed to update FCM token for user $userId", error)
                }
        }

        /**
         * Unlike set, update fails when the users document does not exist, and that failure is
         * only logged. arrayRemove drops every copy of the token. Blank ids or tokens return
         * before Firestore is touched.
         */
        fun removeTokenForUser(userId: String, token: String) {
            if (userId.isBlank() || token.isBlank()) return

            FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .update("fcmTokens", FieldValue.arrayRemove(token))
                .addOnFailureListener { error ->
                    Log.e("FairShareFCM", "Failed to remove FCM token for user $userId", error)
                }
        }
    }
}
