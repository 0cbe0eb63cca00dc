package tech.velvilix.uho.ui

import android.content.Context
import android.net.Uri
import tech.velvilix.uho.record.Recording

// Copies the recording's audio out to the URI the user picked; failures come back in the Result.
suspend fun saveRecordingAudio(context: Context, recording: Recording, uri: Uri): Result<Long> =
    runCatching { Share.exportAudio(context, recording.uploadId, uri) }
