package tech.velvilix.uho.ui

import android.content.Context
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore

// Reads the stored transcript for a recording.
suspend fun loadTranscript(context: Context, recording: Recording): String? =
    RecordingStore(context).transcript(recording.uploadId)
