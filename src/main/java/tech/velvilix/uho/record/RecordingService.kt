/*
 * Records microphone audio into the store's audio file while the service runs in the foreground,
 * and publishes live progress through a process-wide StateFlow kept in the companion. A start
 * intent creates the store entry, posts the notification, starts the recorder and then launches a
 * ticker thread. The ticker refreshes state every tick, the notification every second, and saves
 * the duration and enqueues an upload every minute. A stop intent, the notification's stop action
 * or a recorder error clears the recorder field first, which ends the ticker loop, then finalizes
 * the entry, enqueues an expedited upload and tears the service down.
 */
package tech.velvilix.uho.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import tech.velvilix.uho.R
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.ui.MainActivity
import tech.velvilix.uho.upload.UploadScheduler

/**
 * Foreground service that records microphone audio to disk and drives incremental uploads. UI
 * observes [state]. Runs as a microphone-type foreground service.
 *
 * Notification updates are throttled to once per second rather than every tick.
 */
class RecordingService : Service() {

    /**
     * Set in onCreate, so it is ready before any onStartCommand runs.
     */
    private lateinit var store: RecordingStore
    private var recorder: AacRecorder? = null
    /**
     * Holds the uploadId of the recording in progress; stopRecording reads it to finalize the
     * entry and then clears it.
     */
    private var activeUploadId: String? = null
    private var ticker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        store = RecordingStore(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or unknown action stops the service, so a START_STICKY restart, which delivers a
        // null intent, ends the service instead of resuming a recording.
        when (intent?.action) {
            ACTION_START -> startRecording(intent?.getStringExtra(EXTRA_TITLE))
            ACTION_STOP -> stopRecording()
            else -> stopSelf()
        }
        return START_STICKY
    }

    private fun startRecording(title: String?) {
        // A second start while recording is ignored, so no second entry or recorder is created.
        if (recorder != null) return
        val recording = store.create(title?.takeIf { it.isNotBlank() } ?: defaultTitle())
        activeUploadId = recording.uploadId
        _state.value = RecordingState(recording.uploadId, recording.title, 0)

        // start() launches the service with startForegroundService, so the foreground notification
        // is posted first, at 0:00.
        startForegroundWithType(buildNotification(recording.title, 0))

        val file = store.audioFile(recording.uploadId)
        // On a recorder error the message is saved as lastError, and the entry is then finalized
        // by the same path as a user stop.
        val newRecorder = AacRecorder(
            file,
            onError = { e ->
                Log.e(TAG, "recorder error", e)
                ErrorReporter.report(this, "recorder", "запись оборвалась", e)
                store.update(recording.uploadId) { it.copy(lastError = e.message) }
                stopRecording()
            },
            preferUnprocessed = CaptureSettings.preferUnprocessed(this),
        )
        newRecorder.start()
        // Assigned only after start() returns, and the ticker started next keeps looping only
        // while this field is non-null.
        recorder = newRecorder
        startUploadTicker(recording.uploadId)
    }

    private fun startUploadTicker(uploadId: String) {
        // Ticks every TICK_MS for the level meter; notification updates happen every
        // NOTIFICATION_TICK_MS and uploads every UPLOAD_TICK_MS inside the loop.
        ticker = Thread {
            // Start at the threshold so the first tick updates the notification right away.
            var sinceNotify = NOTIFICATION_TICK_MS
            var sinceUpload = 0L
            // Ends once stopRecording nulls recorder; its interrupt usually lands in sleep and
            // returns at once.
            while (recorder != null) {
                try {
                    Thread.sleep(TICK_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // The recorder is read once per tick so that duration and level come from the same
                // instance even if the field is cleared mid-tick.
                val snapshot = recorder ?: return@Thread
                val seconds = snapshot.durationSec
                // Stays null if stopRecording already cleared the state, even between the read and
                // the write: update() sets only the value it read.
                _state.update {
                    it?.copy(
                        durationSec = seconds,
                        level = snapshot.level,
                        levelHint = snapshot.levelHint,
                    )
                }

                // sinceNotify starts at 1000, so the first tick makes it 1200 and notifies, then
                // resets to 0; after that it notifies every fifth 200 ms tick.
                sinceNotify += TICK_MS
                if (sinceNotify >= NOTIFICATION_TICK_MS) {
                    updateNotification(uploadId, seconds)
                    sinceNotify = 0L
                }

                sinceUpload += TICK_MS
                // Fires after 300 ticks (60000 / 200), so the first periodic upload comes a minute
                // after start.
                if (sinceUpload >= UPLOAD_TICK_MS) {
                    sinceUpload = 0L
                    store.update(uploadId) { it.copy(durationSec = seconds) }
                    UploadScheduler.enqueue(applicationContext)
                }
            }
        }.also { it.name = "recording-ticker"; it.start() }
    }

    private fun stopRecording() {
        val uploadId = activeUploadId
        val current = recorder
        // The recorder is nulled before stop() so the ticker loop exits and a new start is
        // accepted.
        recorder = null
        ticker?.interrupt()
        ticker = null
        current?.stop()

        // When no recording was active, only the teardown below runs.
        if (uploadId != null) {
            store.update(uploadId) {
                // Falls back to the stored duration when no recorder existed.
                it.copy(durationSec = current?.durationSec ?: it.durationSec, finalized = true)
            }
            UploadScheduler.enqueue(applicationContext, expedited = true)
        }
        activeUploadId = null
        // A null state makes isRecording false, and a late ticker update leaves it null.
        _state.value = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // This path stops the recorder but does not mark the entry finalized.
        recorder?.stop()
        ticker?.interrupt()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundWithType(n: Notification) {
        // API 29+ needs the microphone type passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
    }

    private fun updateNotification(uploadId: String, durationSec: Int) {
        // Falls back to a fresh default title if the entry is missing.
        val title = store.get(uploadId)?.title ?: defaultTitle()
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(title, durationSec))
    }

    private fun buildNotification(title: String, durationSec: Int): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText("Идёт запись · ${formatDuration(durationSec)}")
            .setSmallIcon(R.drawable.ic_mic)
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_mic, "Стоп", stopIntent)
            .setOngoing(true)
            .setUsesChronometer(false)
            .build()
    }

    private fun createChannel() {
        // IMPORTANCE_LOW posts the ongoing notification without sound.
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.channel_recording),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun defaultTitle(): String {
        // Day, abbreviated month and time, formatted with the Russian locale.
        val date = SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date())
        return "Встреча $date"
    }

    companion object {
        private const val TAG = "RecordingService"
        const val ACTION_START = "tech.velvilix.uho.START"
        const val ACTION_STOP = "tech.velvilix.uho.STOP"
        const val EXTRA_TITLE = "title"
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 200L
        private const val NOTIFICATION_TICK_MS = 1000L
        private const val UPLOAD_TICK_MS = 60_000L

        private val _state = MutableStateFlow<RecordingState?>(null)
        val state: StateFlow<RecordingState?> = _state
        /**
         * Derived from state, so it is true from the moment startRecording sets state until
         * stopRecording clears it.
         */
        val isRecording: Boolean get() = _state.value != null

        fun start(context: Context, title: String? = null) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_TITLE, title)
            // startForegroundService obliges the service to call startForeground, which
            // startRecording does; stop uses plain startService.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, RecordingService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }

        fun formatDuration(seconds: Int): String {
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            // For 3725 s, h=1, m=2, s=5 gives "1:02:05"; for 125 s, h=0 gives "2:05".
            return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
        }
    }
}
