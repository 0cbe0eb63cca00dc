/*
 * Keeps the device session (token, auth state, email and Telegram id) in an encrypted preferences
 * file. Each property reads or writes its key directly on every access. Login status rests only on
 * the device token, and clear removes all keys together.
 */
package tech.velvilix.uho.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Хранилище сессии устройства в EncryptedSharedPreferences (мастер-ключ AES256-GCM).
 */
class TokenStore(context: Context) {

    /**
     * Key names are encrypted with deterministic AES256-SIV so the same key can be found again,
     * and values with AES256-GCM. The file name ties this store to the data already saved under
     * it.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "uho-auth",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)
        set(value) = prefs.edit { putString(KEY_DEVICE_TOKEN, value) }

    var authState: String?
        get() = prefs.getString(KEY_AUTH_STATE, null)
        set(value) = prefs.edit { putString(KEY_AUTH_STATE, value) }

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit { putString(KEY_EMAIL, value) }

    // 0 в хранилище означает «не задан».
    var telegramId: Long?
        get() = prefs.getLong(KEY_TELEGRAM_ID, 0L).takeIf { it != 0L }
        set(value) = prefs.edit { putLong(KEY_TELEGRAM_ID, value ?: 0L) }

    fun isLoggedIn(): Boolean = deviceToken != null

    /**
     * Removes every key in one edit, which is applied asynchronously.
     */
    fun clear() = prefs.edit { clear() }

    private companion object {
        const val KEY_DEVICE_TOKEN = "device_token"
        const val KEY_AUTH_STATE = "auth_state"
        const val KEY_EMAIL = "email"
        const val KEY_TELEGRAM_ID = "telegram_id"
    }
}
