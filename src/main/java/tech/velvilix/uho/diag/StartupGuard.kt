package tech.velvilix.uho.diag

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Фиксирует краш, случившийся ДО того, как приложение завершит запуск, чтобы следующий
 * запуск мог показать отчёт о нём.
 *
 * Запуск отслеживается флагом в prefs с отметкой времени начала.
 */
object StartupGuard {
    private const val TAG = "StartupGuard"
    private const val PREFS = "uho-startup"
    private const val KEY_PENDING = "startup_pending"
    private const val KEY_BEGAN_AT = "startup_began_at"
    private const val KEY_MESSAGE = "crash_message"
    private const val KEY_STACK = "crash_stack"
    private const val KEY_AT = "crash_at"
    /**
     * Краш считается стартовым, только если с начала запуска прошло не больше этого времени.
     */
    private const val STARTUP_WINDOW_MS = 30_000L

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun beginStartup(context: Context) {
        runCatching {
            prefs(context).edit()
                .putBoolean(KEY_PENDING, true)
                .putLong(KEY_BEGAN_AT, System.currentTimeMillis())
                .commit()
        }
    }

    fun startupFinished(context: Context) {
        runCatching { prefs(context).edit().putBoolean(KEY_PENDING, false).commit() }
    }

    /**
     * Зафиксировать краш: вызов из [ErrorReporter.installCrashHandler] на момент смерти.
     * Без [force] записывается только краш, случившийся во время незавершённого запуска
     * в пределах окна [STARTUP_WINDOW_MS].
     */
    fun noteFatal(context: Context, error: Throwable, force: Boolean = false) {
        runCatching {
            val p = prefs(context)
            // Without force, nothing is stored unless a startup is pending and began within the
            // window.
            if (!force && !startupInProgress(p)) return@runCatching
            p.edit()
                .putString(KEY_MESSAGE, "${error.javaClass.name}: ${error.message}")
                .putString(KEY_STACK, Log.getStackTraceString(error).take(4000))
                .putLong(KEY_AT, System.currentTimeMillis())
                .putBoolean(KEY_PENDING, false)
                .commit()
        }.onFailure { Log.w(TAG, "could not record startup crash", it) }
    }

    private fun startupInProgress(prefs: SharedPreferences): Boolean {
        if (!prefs.getBoolean(KEY_PENDING, false)) return false
        // A missing start time reads as 0 and a clock moved backwards gives a negative value; both
        // fall outside the range. Example: 10,000 ms elapsed is true, 31,000 ms is false.
        return (System.currentTimeMillis() - prefs.getLong(KEY_BEGAN_AT, 0L)) in 0..STARTUP_WINDOW_MS
    }

    /**
     * Any prefs failure reads as not tripped.
     */
    fun isTripped(context: Context): Boolean = runCatching {
        prefs(context).getString(KEY_MESSAGE, null)
    }.getOrNull() != null

    /**
     * Человекочитаемый отчёт о записанном краше или null, если краша нет.
     */
    fun crashReport(context: Context): String? = runCatching {
        val p = prefs(context)
        // Non-local return: runCatching is inline, so this exits crashReport with null.
        val message = p.getString(KEY_MESSAGE, null) ?: return null
        val stack = p.getString(KEY_STACK, "").orEmpty()
        val at = p.getLong(KEY_AT, 0L)
        buildString {
            // 0 means no time was stored, so the date line is left out.
            if (at > 0) append(SimpleDateFormat("d MMM HH:mm", Locale("ru")).format(Date(at))).append('\n')
            append(message).append('\n')
            if (stack.isNotBlank()) append(stack)
        }
    }.getOrNull()

    fun clear(context: Context) {
        runCatching {
            prefs(context).edit()
                .remove(KEY_MESSAGE)
                .remove(KEY_STACK)
                .remove(KEY_AT)
                .putBoolean(KEY_PENDING, false)
                .commit()
        }
    }
}
