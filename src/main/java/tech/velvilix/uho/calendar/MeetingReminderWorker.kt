package tech.velvilix.uho.calendar

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import tech.velvilix.uho.R
import tech.velvilix.uho.record.RecordingService

/**
 * Напоминание «скоро встреча — записать?» за ~20 минут до начала офлайн-встреч.
 *
 * Источник событий — системный календарь. Выбираем события, у которых старт попадает в
 * ближайшие 20 мин, и отбрасываем онлайн по ссылке в полях (Meet/Telemost/Zoom/…). По кнопке в
 * уведомлении стартует [RecordingService] с названием встречи.
 */
class MeetingReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Без разрешения календаря напоминать не о чем — тихо выходим.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Success rather than failure or retry, so the periodic work keeps its normal
            // schedule.
            return Result.success()
        }
        // No reminder is offered while a recording is already running.
        if (RecordingService.isRecording) return Result.success()

        val now = System.currentTimeMillis()
        val horizon = now + TimeUnit.MINUTES.toMillis(LOOKAHEAD_MIN)
        // Calendar read errors count as no meetings, so the run still succeeds.
        runCatching { upcomingOfflineMeetings(now, horizon) }
            .onFailure { Log.w(TAG, "calendar read failed", it) }
            .getOrDefault(emptyList())
            .forEach { notify(it) }
        return Result.success()
    }

    /** Офлайн-встречи со стартом в окне [from..to]. */
    private fun upcomingOfflineMeetings(from: Long, to: Long): List<Meeting> {
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        // Instances, not Events, so each occurrence of a recurring event has its own start. Both
        // bounds are inclusive and all-day events are excluded. Runs come every 15 min with a
        // 20 min window, so one event can match twice. With runs at 10:00 and 10:15, a 10:18 start
        // is in both windows. The same notification id then replaces the first notification.
        val selection = "${CalendarContract.Instances.BEGIN} >= ? AND " +
            "${CalendarContract.Instances.BEGIN} <= ? AND " +
            "${CalendarContract.Instances.ALL_DAY} = 0"
        val args = arrayOf(from.toString(), to.toString())

        val cursor = applicationContext.contentResolver.query(
            CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath(from.toString()).appendPath(to.toString()).build(),
            projection, selection, args, "${CalendarContract.Instances.BEGIN} ASC",
        ) ?: return emptyList()

        return cursor.use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Column indexes follow the projection order: 3 is description, 4 is location.
                    // Null fields become empty.
                    val text = listOf(c.getString(3), c.getString(4)).joinToString(" ") { it.orEmpty() }
                    val looksOnline = ONLINE_MARKERS.any { it in text.lowercase() }
                    if (looksOnline) continue
                    // A missing or blank title falls back to "Встреча".
                    add(Meeting(id = c.getLong(0), title = c.getString(1)?.ifBlank { "Встреча" } ?: "Встреча", startMillis = c.getLong(2)))
                }
            }
        }
    }

    private fun notify(meeting: Meeting) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Напоминания о встречах", NotificationManager.IMPORTANCE_DEFAULT),
        )

        val recordIntent = Intent(applicationContext, MeetingReminderReceiver::class.java)
            .setAction(MeetingReminderReceiver.ACTION_RECORD)
            .putExtra(MeetingReminderReceiver.EXTRA_TITLE, meeting.title)
            .putExtra(MeetingReminderReceiver.EXTRA_NOTIFICATION_ID, meeting.id.toInt())
        // The event id as request code gives each meeting its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val recordAction = PendingIntent.getBroadcast(
            applicationContext, meeting.id.toInt(), recordIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(meeting.title)
            .setContentText("Скоро начнётся. Записать?")
            .setSmallIcon(R.drawable.ic_mic)
            .addAction(R.drawable.ic_mic, "Начать запись", recordAction)
            .setAutoCancel(true)
            .build()
        // This id matches EXTRA_NOTIFICATION_ID, so the record action cancels this notification.
        manager.notify(meeting.id.toInt(), notification)
    }

    private data class Meeting(val id: Long, val title: String, val startMillis: Long)

    companion object {
        private const val TAG = "MeetingReminder"
        private const val WORK_NAME = "uho-meeting-reminders"
        private const val CHANNEL_ID = "meeting-reminders"
        private const val LOOKAHEAD_MIN = 20L

        /**
         * Matched as substrings of lowercased text, so entries must be lowercase.
         */
        private val ONLINE_MARKERS = listOf("telemost.yandex", "meet.google", "zoom.us", "teams.microsoft")

        /**
         * Запускает периодическую проверку календаря раз в 15 минут.
         */
        fun schedule(context: Context) {
            // 15 min is WorkManager's minimum periodic interval. It stays below LOOKAHEAD_MIN, so
            // consecutive windows overlap.
            val request = PeriodicWorkRequestBuilder<MeetingReminderWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().build())
                .build()
            // KEEP leaves an already scheduled request untouched on repeat calls.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
