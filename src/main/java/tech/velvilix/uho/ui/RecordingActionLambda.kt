/*
 * Wraps the restart action as a no-argument callable that a UI element can hold. Invoking it
 * passes every captured field to onRecordingAction.
 */
package tech.velvilix.uho.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.velvilix.uho.record.Recording

class RecordingActionLambda(
    @JvmField val scope: CoroutineScope,
    @JvmField val restarting: MutableState<Boolean>,
    @JvmField val note: MutableState<String?>,
    @JvmField val context: Context,
    @JvmField val onChanged: () -> Unit,
    @JvmField val recording: Recording,
) : () -> Unit {

    override fun invoke() {
        onRecordingAction(scope, restarting, note, context, onChanged, recording)
    }
}

/** Re-uploads the recording: marks it restarting, clears the note, then restarts it in [scope]. */
fun onRecordingAction(
    scope: CoroutineScope,
    restarting: MutableState<Boolean>,
    note: MutableState<String?>,
    context: Context,
    onChanged: () -> Unit,
    recording: Recording,
) {
    // Both states change synchronously, before the coroutine is launched, so the UI shows the
    // restarting flag and the cleared note right away.
    restarting.value = true
    note.value = null
    // The launched coroutine receives the same note, restarting and onChanged references, so it
    // can update them later.
    scope.launch { restartRecording(context, recording, note, restarting, onChanged) }
}
