/*
 * Builds the status text about a recording's local audio. While the phone copy has time left it
 * shows a countdown; after a finished, non-failed upload it shows a deleted-locally message; in
 * every other case it returns null.
 */
package tech.velvilix.uho.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore

internal class RecordingRowAudioNote(
    private val store: RecordingStore,
    private val recording: Recording,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
        val expiresIn = store.audioExpiresInSec(recording)
        if (expiresIn != null) {
            return "Аудио на телефоне ещё " + formatRetention(expiresIn)
        }
        // When the upload is unfinished or the server status is "failed", the result is null, so
        // the server-only message never appears in those cases.
        return if (!recording.uploadFinished || recording.serverStatus == "failed") null else "Аудио с телефона удалено — осталось только на сервере"
    }
}

/**
 * The callable runs inside coroutineScope and ignores the scope argument it receives.
 */
internal suspend fun RecordingStore.audioNote(recording: Recording): String? =
    coroutineScope { RecordingRowAudioNote(this@audioNote, recording)(this) }
