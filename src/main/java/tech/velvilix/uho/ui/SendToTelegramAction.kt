/*
 * Sends a recording to Telegram and reports the outcome through Compose state. The request runs on
 * the IO dispatcher, and the text it returns becomes the note.
 */
package tech.velvilix.uho.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import tech.velvilix.uho.record.Recording

internal class SendToTelegramAction(
    private val recording: Recording,
    private val context: Context,
    private val noteState: MutableState<String?>,
    private val sendingToTelegramState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // SendToTelegramRequest is itself the suspend block passed to withContext, and it receives
        // the IO scope. It turns request failures into text instead of throwing.
        val note = withContext(Dispatchers.IO, SendToTelegramRequest(recording, context))
        noteState.value = note
        // The flag is cleared only after the note is written, so sending stays true for the whole
        // request.
        sendingToTelegramState.value = false
    }
}

internal suspend fun sendToTelegram(
    recording: Recording,
    context: Context,
    note: MutableState<String?>,
    sending: MutableState<Boolean>,
) = coroutineScope { SendToTelegramAction(recording, context, note, sending)(this) }
