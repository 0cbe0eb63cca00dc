/*
 * Hands recordings and their transcripts to other apps through chooser intents, and writes copies
 * into locations the user picked through the Storage Access Framework. Single export writes audio
 * into one document the user has already chosen. Bulk export instead creates new documents inside
 * a picked folder for every recording that RecordingStore lists. Both build file names with
 * stampedName from the cleaned title and start time. A missing or empty source is skipped, or
 * reported as false or -1, rather than raised as an error.
 */
package tech.velvilix.uho.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex
import tech.velvilix.uho.record.RecordingStore

/** Partajare şi export din app prin mecanismele Android: share sheet şi SAF. */
object Share {

    private const val TAG = "Share"

    /** Trimite textul transcrierii printr-un chooser ACTION_SEND (text/plain). */
    fun transcript(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        context.startActivity(Intent.createChooser(send, "Поделиться расшифровкой"))
    }

    /** Trimite audio-ul: porneşte un chooser cu fişierul (content://
     *  prin FileProvider), cu drept de citire pentru receptor.
     *  Întoarce false dacă fişierul lipseşte sau e gol. */
    fun audio(context: Context, uploadId: String, title: String): Boolean {
        val file = RecordingStore(context).audioFile(uploadId)
        // An empty file counts as missing, so no zero-length attachment is ever offered.
        if (!file.exists() || file.length() == 0L) return false
        // The authority must match a FileProvider declared with packageName plus ".files".
        // getUriForFile throws if the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".files", file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "audio/aac"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_STREAM, uri)
            // This grant lets the chosen app read the content URI without holding storage
            // permission itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, "Поделиться записью")
        )
        return true
    }

    /** Copiază audio-ul în fişierul ales de user (SAF) şi întoarce octeţii,
     *  sau -1 dacă nu există audio ori ţinta nu se deschide. */
    fun exportAudio(context: Context, uploadId: String, target: Uri): Long {
        val file = RecordingStore(context).audioFile(uploadId)
        if (!file.exists() || file.length() == 0L) return -1
        // A null stream returns -1, the same as missing audio, so the caller cannot tell the two
        // cases apart. Exceptions from openOutputStream are not caught here.
        val out = context.contentResolver.openOutputStream(target) ?: return -1
        // copyTo returns the number of bytes copied, which becomes the result, and use closes both
        // streams.
        return out.use {
            file.inputStream().use { input -> input.copyTo(it) }
        }
    }

    /** Numele sugerat pentru export: titlul + data, fără caractere nepermise. */
    fun audioFileName(title: String, startedAt: Long): String =
        stampedName(title, startedAt, "aac")

    private fun stampedName(title: String, startedAt: Long, ext: String): String {
        // startedAt is treated as seconds, so it is multiplied by 1000 to get the milliseconds
        // that Date expects.
        val date = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale("ru"))
            .format(Date(startedAt * 1000))
        // Only letters, digits, dot, underscore, space and hyphen are kept, then the result is
        // trimmed and cut to 60 characters. For example "Meeting: Q3/plan" becomes "Meeting
        // Q3plan".
        val safePart = title
            .replace(Regex("[^\\p{L}\\p{N}._ -]"), "").trim().take(60)
        // An empty or fully stripped title gives "uho_" plus the stamp. Otherwise the title and a
        // space come first, as in "Call yyyy-MM-dd_HH-mm.aac".
        val base = if (safePart.isEmpty()) "uho_" else "$safePart "
        return "$base$date.$ext"
    }

    /** Rezultatul exportului în masă. */
    data class BulkExport(
        val audio: Int = 0,
        val texts: Int = 0,
        val bytes: Long = 0,
        val failed: Int = 0,
    )

    /** Exportă toate audio-urile şi toate textele în folderul ales de user.
     *  Întoarce câte fişiere din fiecare + câte au eşuat. */
    fun exportAll(context: Context, tree: Uri): BulkExport {
        val store = RecordingStore(context)
        val resolver = context.contentResolver
        /**
         * Turns the picked tree URI into the document URI of its root, which createDocument needs
         * as the parent.
         */
        val dir = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree)
        )
        var result = BulkExport()
        for (m in store.list()) {
            val audio = store.audioFile(m.uploadId)
            if (audio.exists() && audio.length() > 0) {
                // Any exception is logged and mapped to -1, so one bad file is counted as failed
                // without stopping the loop.
                runCatching {
                    copyOut(
                        context, dir, "audio/aac",
                        stampedName(m.title, m.startedAt, "aac"), audio
                    )
                }.onFailure { Log.w(TAG, "export: audio of ${m.uploadId} failed", it) }
                    .getOrDefault(-1L)
                    .let {
                        // With two audio files of 1000 and 500 bytes, the result ends with audio=2
                        // and bytes=1500.
                        result = if (it < 0) result.copy(failed = result.failed + 1)
                        else result.copy(
                            audio = result.audio + 1, bytes = result.bytes + it
                        )
                    }
            }
            // The transcript is handled on its own, so one recording can add audio, text, both or
            // neither.
            val txt = store.transcriptFile(m.uploadId)
            if (txt.exists() && txt.length() > 0) {
                runCatching {
                    copyOut(
                        context, dir, "text/plain",
                        stampedName(m.title, m.startedAt, "txt"), txt
                    )
                }.onFailure {
                    Log.w(TAG, "export: transcript of ${m.uploadId} failed", it)
                }.getOrDefault(-1L)
                    .let {
                        result = if (it < 0) result.copy(failed = result.failed + 1)
                        else result.copy(
                            texts = result.texts + 1, bytes = result.bytes + it
                        )
                    }
            }
        }
        Log.i(
            TAG,
            "export: ${result.audio} audio, ${result.texts} texts, " +
                "${result.failed} failed"
        )
        return result
    }

    private fun copyOut(
        context: Context, parent: Uri, mime: String, name: String, source: File
    ): Long {
        // A null result becomes an IOException, which the caller's runCatching counts as a
        // failure.
        val doc = DocumentsContract.createDocument(
            context.contentResolver, parent, mime, name
        ) ?: throw IOException("не создался файл $name")
        val out = context.contentResolver.openOutputStream(doc)
            ?: throw IOException("не открылся на запись $name")
        return out.use { source.inputStream().use { input -> input.copyTo(it) } }
    }
}
