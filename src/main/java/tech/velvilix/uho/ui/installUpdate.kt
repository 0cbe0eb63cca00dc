package tech.velvilix.uho.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.velvilix.uho.update.Updater
import tech.velvilix.uho.update.Updates

/**
 * Скачивает обновление и запускает его установку.
 */
internal suspend fun installUpdate(context: Context, manifest: Updates.Manifest) {
    // Download and install run on the IO dispatcher; the function returns normally even on
    // failure.
    withContext(Dispatchers.IO) {
        // Ошибки скачивания и установки молча игнорируются.
        runCatching { Updater.fetchAndInstall(context, manifest, false) }
    }
}
