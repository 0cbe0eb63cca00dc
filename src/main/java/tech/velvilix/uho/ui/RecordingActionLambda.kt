package tech.velvilix.uho.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.velvilix.uho.record.Recording

class RecordingActionLambda(
    @JvmField val scope: CoroutineScope,
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>,
    @JvmField val context: Context,
    @JvmField val callback: Function0<*>,
    @JvmField val recording: Recording,
) : Function0<Any?> {

    /**
     * Hands every captured value to onRecordingAction unchanged; this class holds the click
     * handler's state and no logic of its own.
     */
    override fun invoke(): Any? {
        return onRecordingAction(scope, firstState, secondState, context, callback, recording)
    }
}

/** Re-uploads the recording: marks it restarting, clears the note, then restarts it in [scope]. */
@Suppress("UNCHECKED_CAST")
fun onRecordingAction(
    scope: CoroutineScope,
    restarting: MutableState<*>,
    note: MutableState<*>,
    context: Context,
    onChanged: Function0<*>,
    recording: Recording,
) {
    (restarting as MutableState<Boolean>).value = true
    (note as MutableState<String?>).value = null
    scope.launch { restartRecording(context, recording, note, restarting) { onChanged() } }
}
