/*
 * Handles the record button on a meeting reminder: it dismisses that reminder and starts recording
 * with the meeting title taken from the intent extras.
 */
package tech.velvilix.uho.calendar

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tech.velvilix.uho.record.RecordingService

/**
 * Тап «Начать запись» на напоминании о встрече → стартуем слушающий сервис с названием
 * встречи. Само напоминание ставит [MeetingReminderWorker].
 */
class MeetingReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != ACTION_RECORD) return

        // A missing extra yields -1, which the filter turns into null, so no cancel is attempted.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
            .takeIf { it >= 0 }
        if (notificationId != null) {
            context.getSystemService(NotificationManager::class.java).cancel(notificationId)
        }
        // The title may be null.
        RecordingService.start(context, intent.getStringExtra(EXTRA_TITLE))
    }

    companion object {
        const val ACTION_RECORD = "tech.velvilix.uho.RECORD_FROM_REMINDER"
        const val EXTRA_TITLE = "title"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
    }
}
