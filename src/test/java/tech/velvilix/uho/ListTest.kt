/*
 * Checks the main screen's recordings list on a tall screen. It seeds four recordings at different
 * stages, opens MainActivity and drives it through Ui. It covers status texts, row actions such as
 * copy, share, save, Telegram and delete, reupload and rerun, and export of everything into a
 * picked folder. Pickers and choosers are answered through Robolectric shadows, and file results
 * are read back through the Documents stub.
 */
package tech.velvilix.uho

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.velvilix.uho.record.Recording
import tech.velvilix.uho.stubs.Documents
import tech.velvilix.uho.stubs.Ingest
import tech.velvilix.uho.ui.MainActivity

/** A tall screen, so that the whole list is laid out. */
@Config(qualifiers = "w400dp-h2000dp")
class ListTest : AppTest() {
    /**
     * With the default 200-byte frames this is 200,000 bytes of audio, which the save note shows
     * as 195 KB (200000 / 1024, truncated).
     */
    private val audio = adts(1000)
    /**
     * In seconds, matching the seconds-based startedAt and uploadedAt fields below.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Creates a finalized recording, sets its start time, then applies [change] to that copy
     * before storing it.
     */
    private fun at(title: String, startedAt: Long, change: (Recording) -> Recording) =
        recording(title, audio).let { r -> store.update(r.uploadId) { change(it.copy(startedAt = startedAt)) }!! }

    /** A done recording with its transcript, a rejected one, a queued one and one still uploading. */
    private fun screen(): MainActivity {
        signIn()
        // Linking Telegram for this account is what makes the done row say its transcript went to
        // Telegram.
        Ingest.telegram["anna@example.org"] = 777
        // Start times are 1000 s apart, so newest first the list reads Догрузка, Очередь, Брак,
        // Совет.
        val done = at("Совет", now - 4000) { it.copy(jobId = 1, serverStatus = "done", uploadedAt = now - 3600) }
        store.saveTranscript(done.uploadId, "Решили всё.", 1)
        // The server-side job 1 mirrors the done recording, so sending it to Telegram and
        // rerunning it both find it.
        Ingest.jobs[1] = Ingest.Job(1, done.uploadId, "Совет", audio).apply { status = "done" }
        at("Брак", now - 3000) { it.copy(serverStatus = "failed", lastError = "не аудио AAC (ADTS)") }
        at("Очередь", now - 2000) { it.copy(jobId = 2) }
        at("Догрузка", now - 1000) { it.copy(uploadedSeqs = setOf(0)) }
        // The document stub is rooted in external files, so picked documents and folders become
        // real files the test can read.
        Documents.install(context.getExternalFilesDir(null)!!)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { s ->
            waitFor("the list") { "Совет" in Ui.texts(s) }
        }
    }

    /**
     * The share action starts a chooser; the intent actually shared is inside the chooser's
     * EXTRA_INTENT.
     */
    private fun chooserExtra(activity: Activity, key: String): Any? {
        @Suppress("DEPRECATION")
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        return sent.extras!!.get(key)
    }

    private fun pick(activity: Activity, uri: Uri) {
        // Answers the picker the screen opened for a result, as if the user had chosen [uri].
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        Ui.settle()
    }

    @Test
    fun listsNewestFirstWithStatusesAndAnExpandedRowShowsTextAndRetention() {
        val s = screen()
        val texts = Ui.texts(s)
        val rows = listOf("Догрузка", "Догружается (1 кусков)", "Очередь", "В очереди на расшифровку",
            "Брак", "Не выгрузилось: не аудио AAC (ADTS)", "Совет", "Готово — расшифровка в Telegram")
        assertEquals(rows, texts.filter { it in rows })
        Ui.click(s, "Совет")
        waitFor("the transcript") { "Решили всё." in Ui.texts(s) }
        assertTrue("Аудио на телефоне ещё 13 дн." in Ui.texts(s))
    }

    @Test
    fun rowActionsCopyShareSaveSendAndDelete() {
        val s = screen()
        // The list is newest first, so its last entry is the oldest recording, Совет.
        val done = store.list().last()
        Ui.click(s, "Совет")
        waitFor("the transcript") { "Решили всё." in Ui.texts(s) }

        Ui.click(s, "Скопировать")
        assertEquals("Решили всё.", context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        Ui.click(s, "Текст")
        assertEquals("Решили всё.", chooserExtra(s, Intent.EXTRA_TEXT))
        Ui.click(s, "Аудио")
        assertEquals("content://tech.velvilix.uho.files/recordings/${done.uploadId}/audio.aac", chooserExtra(s, Intent.EXTRA_STREAM).toString())

        Ui.click(s, "Сохранить аудио")
        pick(s, Documents.document("Download/совет.aac"))
        waitFor("the save note") { "Сохранено, 195 КБ" in Ui.texts(s) }
        assertArrayEquals(audio, Documents.file("primary:Download/совет.aac").readBytes())

        Ui.click(s, "Прислать в Telegram")
        waitFor("the send") { "Отправил в Telegram" in Ui.texts(s) }
        assertEquals(listOf(1L), Ingest.telegramSent)

        Ui.click(s, "Удалить")
        // Cancelling the confirmation must leave the recording's directory in place.
        Ui.click(s, "Отмена")
        assertTrue(store.dir(done.uploadId).exists())
        Ui.click(s, "Удалить")
        assertTrue("Удалить запись?" in Ui.texts(s))
        // The second Удалить is the dialog's confirm button, which has the same label as the row
        // action.
        Ui.click(s, "Удалить")
        waitFor("the delete") { store.get(done.uploadId) == null }
    }

    private fun uploads() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("uho-upload").get()

    /** Taps [button], which takes [old] off the list and queues its upload anew; runs that upload and returns the new row. */
    private fun reuploadBy(s: MainActivity, button: String, old: Recording): Recording {
        // Existing upload work is noted first, so the wait below matches only the work this tap
        // queued.
        val before = uploads()
        Ui.click(s, button)
        waitFor("the upload that $button queued") { uploads().any { it.state == WorkInfo.State.ENQUEUED && before.none { b -> b.id == it.id } } }
        assertTrue(store.get(old.uploadId) == null)
        run("uho-upload")
        // The reupload creates a new row under the same title, and its job on the server must
        // point at the new uploadId.
        return store.list().single { it.title == old.title }.also { assertEquals(it.uploadId, Ingest.jobs[it.jobId]!!.uploadId) }
    }

    @Test
    fun failedRowReuploadsAtOnceAndADoneRowRerunsAfterConfirming() {
        val s = screen()
        // The list is newest first, so the third and fourth entries are the failed row and the
        // done row.
        val (_, _, failed, done) = store.list()
        Ui.click(s, "Брак")
        waitFor("the failed row") { "Перезалить" in Ui.texts(s) }
        assertTrue(Ui.texts(s).any { it.startsWith("Сервер не принял выгрузку, но аудио ещё на телефоне") })
        reuploadBy(s, "Перезалить", failed)

        Ui.click(s, "Совет")
        waitFor("the done row") { "Расшифровать заново" in Ui.texts(s) }
        Ui.click(s, "Расшифровать заново")
        assertTrue("Перезапустить расшифровку?" in Ui.texts(s))
        val rerun = reuploadBy(s, "Перезапустить", done)
        // A rerun keeps the old transcript but marks it stale.
        assertTrue(rerun.transcriptIsStale)
        assertEquals("Решили всё.", store.transcript(rerun.uploadId))
    }

    @Test
    fun exportAllWritesEveryAudioAndTextIntoThePickedFolder() {
        val s = screen()
        Ui.click(s, "Сохранить всё в папку")
        pick(s, Documents.tree("Экспорт"))
        // All four recordings have audio, but only the done one has a transcript.
        waitFor("the export") { Ui.texts(s).any { it.startsWith("Сохранено: 4 аудио, 1 текстов") } }
        // The file name "x" is only used to reach the exported folder through its parent.
        val (texts, audios) = Documents.file("primary:Экспорт/x").parentFile!!.listFiles()!!.partition { it.name.endsWith(".txt") }
        assertEquals(4, audios.size)
        assertTrue(texts.single().name.startsWith("Совет "))
        assertEquals("Решили всё.", texts.single().readText())
        audios.forEach { assertArrayEquals(audio, it.readBytes()) }
    }
}
