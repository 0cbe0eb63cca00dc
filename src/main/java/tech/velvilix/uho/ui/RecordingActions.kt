package tech.velvilix.uho.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tech.velvilix.uho.record.Recording

// The per-recording buttons: retry a failed recording, rerun a finished one, share the
// transcript or audio, send to Telegram, export audio, and ask to delete.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RecordingActions(
    recording: Recording,
    restart: () -> Unit,
    confirmRerun: MutableState<Boolean>,
    note: MutableState<String?>,
    context: Context,
    sendingToTelegram: MutableState<Boolean>,
    scope: CoroutineScope,
    exportAudio: ManagedActivityResultLauncher<String, Uri?>,
    confirmDelete: MutableState<Boolean>,
    audioHere: MutableState<Boolean>,
    restarting: MutableState<Boolean>,
    transcript: MutableState<String?>,
) {
    FlowRow {
        val hasAudio = audioHere.value
        // Retry is offered only for a failed recording whose audio is still here.
        if (recording.serverStatus == "failed" && hasAudio) {
            // Disabled while a restart is running so it can't be started twice.
            TextButton(onClick = restart, enabled = !restarting.value) { RestartLabel(restarting) }
        }
        // Rerun is offered only for a finished recording with audio and a transcript that isn't
        // stale, and only sets the confirm flag; the rerun itself waits for confirmation.
        if (recording.serverStatus == "done" && hasAudio && !recording.transcriptIsStale) {
            TextButton({ confirmRerun.value = true }, enabled = !restarting.value) { RerunLabel(restarting) }
        }
        // Text sharing appears only once a transcript has loaded.
        transcript.value?.let { text ->
            TextButton({ Share.transcript(context, recording.title, text) }) { Text("Текст") }
        }
        TextButton({
            // A false result from Share.audio means the audio is gone, so that message is shown;
            // success clears any old note.
            note.value = if (!Share.audio(context, recording.uploadId, recording.title)) {
                "Аудио уже удалено с телефона"
            } else null
        }) { Text("Аудио") }
        // The send runs in the scope and gets the note and busy flag to report back.
        if (recording.jobId != null && recording.serverStatus == "done") {
            // The busy flag is set before launching, so the disabled button blocks a second send.
            TextButton(
                onClick = {
                    sendingToTelegram.value = true
                    note.value = null
                    scope.launch {
                        sendToTelegram(recording, context, note, sendingToTelegram)
                    }
                },
                enabled = !sendingToTelegram.value,
            ) { Text(if (sendingToTelegram.value) "Отправляю…" else "Прислать в Telegram") }
        }
        TextButton({
            // Clears an earlier message so it isn't left showing.
            note.value = null
            exportAudio.launch(Share.audioFileName(recording.title, recording.startedAt))
        }) { Text("Сохранить аудио") }
        TextButton({ confirmDelete.value = true }) { Text("Удалить") }
    }
}

@Composable
fun RestartLabel(restarting: MutableState<Boolean>) {
    // Reading restarting.value subscribes the label to that state, so flipping it recomposes the
    // button into the queuing text.
    Text(if (restarting.value) "Ставлю в очередь…" else "Перезалить")
}

@Composable
fun RerunLabel(restarting: MutableState<Boolean>) {
    Text(if (restarting.value) "Ставлю в очередь…" else "Расшифровать заново")
}
