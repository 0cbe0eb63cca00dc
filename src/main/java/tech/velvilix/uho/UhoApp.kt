package tech.velvilix.uho

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import tech.velvilix.uho.calendar.MeetingReminderWorker
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.diag.LogWorker
import tech.velvilix.uho.diag.StartupGuard
import tech.velvilix.uho.update.UpdateWorker
import tech.velvilix.uho.upload.UploadScheduler

/**
 * Process bootstrap. Installs crash capture, then starts background work unless the
 * startup guard has tripped.
 */
class UhoApp : Application(), Configuration.Provider {

    /** WorkManager starts on demand with this configuration (no startup provider needed). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // 1. Crash capture first, so everything later is diagnosable.
        ErrorReporter.installCrashHandler(this)

        // 2. If the startup guard has tripped, do NOT start the background work.
        if (StartupGuard.isTripped(this)) return

        // 3. Arm the guard for this launch, then start background work.
        StartupGuard.beginStartup(this)
        // Reached only when the guard was not tripped, and always after it is armed for this
        // launch.
        startBackgroundWork(this)
    }

    companion object {
        /**
         * Public on the companion so it can be called outside onCreate; it never checks or arms
         * the startup guard itself, so callers decide whether background work may start.
         */
        fun startBackgroundWork(context: Context) {
            LogWorker.enqueue(context)
            UploadScheduler.enqueue(context)
            UploadScheduler.refreshStatuses(context)
            MeetingReminderWorker.schedule(context)
            UpdateWorker.schedule(context)
            UpdateWorker.checkNow(context)
        }
    }
}
