/*
 * Restarts a recording's upload through the store on the IO dispatcher, then schedules the upload,
 * or notes that nothing was left to restart.
 */
package tech.velvilix.uho.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore
import tech.velvilix.uho.upload.UploadScheduler

internal suspend fun restartRecording(
    context: Context,
    recording: Recording,
    note: MutableState<String?>,
    restarting: MutableState<Boolean>,
    onChanged: () -> Unit,
) {
    val restarted = withContext(Dispatchers.IO) {
        RecordingStore(context).restartUpload(recording.uploadId)
    }
    // Null means no audio remains on the phone, and only this branch clears the restarting flag,
    // while onChanged runs in both branches.
    if (restarted == null) {
        note.value = "Перезаливать нечего: аудио на телефоне уже нет"
        restarting.value = false
    } else {
        UploadScheduler.enqueue(context, true)
    }
    onChanged()
}
