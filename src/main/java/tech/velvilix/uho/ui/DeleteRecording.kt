package tech.velvilix.uho.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore

// Deletes the recording from the store off the main thread, then notifies the caller.
suspend fun deleteRecording(onChanged: () -> Unit, context: Context, recording: Recording) {
    withContext(Dispatchers.IO) { RecordingStore(context).delete(recording.uploadId) }
    // Called only after the delete returns; if it throws, onChanged is skipped.
    onChanged()
}
