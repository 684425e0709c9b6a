package push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows one push message as a notification. FCM draws notification messages itself only while
 * the app is in the background; in the foreground they arrive here and would otherwise be lost.
 */
class MessageProcessor(private val message: RemoteMessage) {

    fun process(context: Context) {
        val notification = message.notification ?: return
        // The message data travels as extras of the launch intent, so a "link" in it is followed
        // once the user taps the notification.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        message.data.forEach { (key, value) -> intent.putExtra(key, value) }
        val requestCode = (message.messageId ?: message.sentTime.toString()).hashCode()
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, notification.channelId ?: DEFAULT_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(requestCode, builder.build())
    }

    companion object {
        /**
         * The default channel the Application creates at start.
         */
        const val DEFAULT_CHANNEL_ID = "siq-default"
    }
}
