/*
 * Copies a recording's audio to a chosen URI on the IO dispatcher and reports the outcome to the
 * user through a note state.
 */
package tech.velvilix.uho.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.velvilix.uho.record.Recording

internal suspend fun exportRecordingAudio(
    context: Context,
    recording: Recording,
    uri: Uri,
    note: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        saveRecordingAudio(context, recording, uri)
    }
    // A negative byte count means the audio was already deleted from the phone, and a failure
    // shows the exception message.
    note.value = result.fold(
        onSuccess = { bytes ->
            if (bytes < 0) "Аудио уже удалено с телефона" else "Сохранено, ${formatSize(bytes)}"
        },
        onFailure = { "Не сохранилось: ${it.message}" },
    )
}
