package tech.velvilix.uho.diag

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import org.json.JSONObject
import tech.velvilix.uho.BuildConfig

/**
 * Отчёты о сбоях. Записи пишутся в очередь ([LOCK], файл во внутреннем хранилище —
 * переживает перезапуск процесса). Оттуда [LogWorker] отправляет их, когда появится сеть.
 */
object ErrorReporter {
    private const val TAG = "ErrorReporter"
    private const val QUEUE_FILE = "pending-logs.jsonl"
    // Лимит размера файла очереди.
    private const val MAX_QUEUE_BYTES = 64 * 1024
    /**
     * Every read and rewrite of the queue file in this process holds this lock, so an append never
     * interleaves with a trim or a drop.
     */
    private val LOCK = Any()

    /**
     * Ставит обработчик необработанных исключений: пишет крэш в очередь, отмечает его в
     * [StartupGuard], затем передаёт исключение прежнему обработчику.
     */
    fun installCrashHandler(context: Context) {
        val app = context.applicationContext
        // Captured before replacing, so the earlier handler still runs after ours.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Every failure is swallowed here so that the startup mark and the earlier handler
                // are still reached.
                enqueue(app, tag = "crash", level = "fatal", message = "crash on ${thread.name}", error = throwable)
            } catch (_: Throwable) {
                // очередь не пишется — хотя бы не мешаем обработчику
            }
            // Если краш случился во время запуска — фиксируем его для следующего запуска.
            StartupGuard.noteFatal(app, throwable)
            // Runs last because it may not return; the queue entry and the startup mark are
            // already written by then.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Кладёт в очередь одну запись лога и запускает доставку. Не бросает исключений. */
    fun report(context: Context, tag: String, message: String, error: Throwable? = null) {
        val app = context.applicationContext
        try {
            enqueue(app, tag = tag, level = "error", message = message, error = error)
            // Scheduled only after the entry is on disk, so the worker finds it.
            LogWorker.enqueue(app)
        } catch (t: Throwable) {
            Log.w(TAG, "could not queue report", t)
        }
    }

    /** Все ожидающие записи (по одной на строку). */
    fun pending(context: Context): List<String> = synchronized(LOCK) {
        val file = queueFile(context)
        if (!file.exists()) emptyList() else file.readLines().filter { it.isNotBlank() }
    }

    /** Удаляет записи [sent] — после успешной доставки сервером. */
    fun drop(context: Context, sent: List<String>) = synchronized(LOCK) {
        val file = queueFile(context)
        if (!file.exists()) return@synchronized
        // Each sent entry removes one equal line, so entries queued (or kept by a trim) since
        // pending() stay. An empty rest deletes the file.
        val unsent = sent.toMutableList()
        val rest = file.readLines().filter { it.isNotBlank() && !unsent.remove(it) }
        if (rest.isEmpty()) file.delete() else file.writeText(rest.joinToString("\n", postfix = "\n"))
    }

    private fun enqueue(context: Context, tag: String, message: String, error: Throwable?, level: String) =
        synchronized(LOCK) {
            val entry = JSONObject()
                .put("level", level)
                .put("tag", tag)
                .put("message", message + (error?.let { ": ${it.javaClass.simpleName}: ${it.message}" } ?: ""))
                .put("stack", error?.let { stackOf(it) } ?: "")
                .put("app_version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}")
            val file = queueFile(context)
            // pending() and drop() count records by line, so a record must never span two lines.
            file.appendText(entry.toString().replace("\n", " ") + "\n") // одна запись = одна строка
            trim(file)
        }

    /** Держит очередь в пределах лимита: оставляет хвост, если разрослась. */
    private fun trim(file: File) {
        if (file.length() <= MAX_QUEUE_BYTES) return
        // Checked after each append: once the file passes 65,536 bytes only the last 20 records
        // stay and older ones are lost.
        val keep = file.readLines().takeLast(20).joinToString("\n", postfix = "\n")
        file.writeText(keep)
    }

    private fun queueFile(context: Context) = File(context.filesDir, QUEUE_FILE)

    private fun stackOf(error: Throwable): String {
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        // Стек целиком, но не длиннее 8000 символов.
        return sw.toString().take(8000)
    }
}
