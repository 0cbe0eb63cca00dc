package tech.velvilix.uho.record

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager

/**
 * Настройки тракта захвата, которые пользователь вправе выбрать осознанно.
 * Сейчас одна: сырой голос (источник UNPROCESSED).
 * Хранится только флагом; само устройство отвечает, даёт ли оно этот источник.
 */
object CaptureSettings {

    private const val PREFS = "capture"
    private const val KEY_UNPROCESSED = "prefer_unprocessed"

    /** Умеет ли устройство отдавать сырой голос (android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED). */
    fun unprocessedSupported(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)
            ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"

    /** Просил ли пользователь сырой голос — и факт поддержки. Иначе — false. */
    fun preferUnprocessed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_UNPROCESSED, false) && unprocessedSupported(context)

    fun setPreferUnprocessed(context: Context, enabled: Boolean) {
        // apply() writes to disk asynchronously, but later reads see the new value at once.
        prefs(context).edit().putBoolean(KEY_UNPROCESSED, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
