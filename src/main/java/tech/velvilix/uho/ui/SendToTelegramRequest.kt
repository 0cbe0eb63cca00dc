/*
 * Calls the send-to-Telegram endpoint for the recording's job id, using a freshly built
 * device-token provider, and turns the result into a user-facing message.
 */
package tech.velvilix.uho.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.net.UhoApi
import tech.velvilix.uho.record.Recording

internal class SendToTelegramRequest(
    private val recording: Recording,
    private val context: Context,
) : suspend (CoroutineScope) -> String {

    override suspend fun invoke(scope: CoroutineScope): String {
        // runCatching catches any thrown error. A null exception message is concatenated as the
        // text "null".
        val result = runCatching {
            UhoApi { TokenStore(context).deviceToken }.sendToTelegram(recording.jobId)
        }
        val error = result.exceptionOrNull()
        return if (error == null) "Отправил в Telegram" else "Не отправилось: " + error.message
    }
}
