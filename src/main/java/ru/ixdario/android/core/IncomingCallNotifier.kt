/*
 * Shows and removes the incoming-call notification. showIncomingCall creates the channel before it
 * builds the notification, and the notification's full-screen intent opens MainActivity with the
 * call id. cancel removes the notification by the same fixed id, so only one incoming-call
 * notification exists at a time and a newer call replaces the older one.
 */
package ru.ixdario.android.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import ru.ixdario.android.MainActivity
import ru.ixdario.android.R

class IncomingCallNotifier(
    private val context: Context,
) {
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs before each notification is shown. The system keeps one channel per id, so repeated
     * calls update that channel instead of adding new ones.
     */
    private fun ensureChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Уведомление о входящем звонке SIP Телефония"
                setShowBadge(true)
                enableVibration(true)
            }
        notificationManager.createNotificationChannel(channel)
    }

    fun showIncomingCall(number: String, callId: String) {
        ensureChannel()

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call_id", callId)
        }
        // Because the request code is fixed at 0 and UPDATE_CURRENT is set, every call reuses one
        // PendingIntent, and its extras are overwritten with the latest call id.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_telefonia)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setContentTitle("Входящий звонок")
            .setContentText(number)
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(false)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    companion object {
        private const val CHANNEL_ID = "telefonia_incoming_call"
        private const val NOTIFICATION_ID = 2001
    }
}
