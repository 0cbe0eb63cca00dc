package tech.velvilix.uho.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
