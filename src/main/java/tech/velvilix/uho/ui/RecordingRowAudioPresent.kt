/*
 * Reports whether the recording's audio file, looked up by upload id, is present on the phone. The
 * hasAudio extension runs this check through a callable inside coroutineScope.
 */
package tech.velvilix.uho.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.record.RecordingStore

internal class RecordingRowAudioPresent(
    private val store: RecordingStore,
    private val recording: Recording,
) : suspend (CoroutineScope) -> Boolean {

    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val f = store.audioFile(recording.uploadId)
        // A file of length 0 counts as no audio, the same as a missing file.
        return f.exists() && f.length() > 0L
    }
}

internal suspend fun RecordingStore.hasAudio(recording: Recording): Boolean =
    coroutineScope { RecordingRowAudioPresent(this@hasAudio, recording)(this) }
