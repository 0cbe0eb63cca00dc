/*
 * Receives PackageInstaller's status broadcast for an update session. It opens the system
 * confirmation screen, cleans up after success, or reports the failure.
 */
package tech.velvilix.uho.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import tech.velvilix.uho.diag.ErrorReporter

/** Ответ PackageInstaller на сессию, отданную [Updater.install]. */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, the default is STATUS_FAILURE, so the broadcast is
        // reported as a failed install.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "установщик ответил: $status $message")
        when (status) {
            // The system asks the user to confirm: its own screen is in EXTRA_INTENT.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Cleanup runs only on success; other statuses leave Updater's files in place.
            PackageInstaller.STATUS_SUCCESS -> Updater.cleanup(context)
            else -> ErrorReporter.report(context, "update", "установка обновления не удалась: $status ${message.orEmpty()}")
        }
    }

    private companion object {
        const val TAG = "UpdateInstall"
    }
}
