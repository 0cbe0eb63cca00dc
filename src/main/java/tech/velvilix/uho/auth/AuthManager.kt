/*
 * Runs an OpenID Connect code-flow sign-in with AppAuth and trades the returned id_token for a
 * backend device token kept in TokenStore. config() fetches and caches the issuer's discovery
 * document, and authorizationIntent builds the browser request from it. completeLogin takes the
 * redirect intent, exchanges the code, calls UhoApi.login and saves the device token, email,
 * Telegram id and serialized AuthState. reauthenticateSilently later reuses that saved AuthState
 * to get a fresh id_token and a new device token without the user.
 */
package tech.velvilix.uho.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import tech.velvilix.uho.net.UhoApi

/**
 * Управляет OAuth2-входом через Authentik (OpenID Connect discovery).
 */
class AuthManager(private val context: Context) {
    private val store = TokenStore(context)
    /**
     * Passes a lambda instead of the current value, so each time UhoApi invokes it, it gets
     * whatever token the store holds, including one saved after login.
     */
    private val api = UhoApi { store.deviceToken }

    fun isLoggedIn() = store.isLoggedIn()
    val email get() = store.email
    val telegramLinked get() = store.telegramId != null

    /**
     * Volatile makes a config cached on one thread visible to the others. Two first calls running
     * at once may both fetch, and the later assignment wins.
     */
    @Volatile private var cachedConfig: AuthorizationServiceConfiguration? = null

    private suspend fun config(): AuthorizationServiceConfiguration {
        cachedConfig?.let { return it }
        // Bridges AppAuth's callback into a suspension. A null config with no exception still
        // fails, as an IOException.
        return suspendCancellableCoroutine<AuthorizationServiceConfiguration> { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse("https://auth.idp.example/application/o/app/")) { cfg, ex ->
                if (cfg != null) cont.resume(cfg) else cont.resumeWithException(ex ?: IOException("нет конфигурации IdP"))
            }
        }.also { cachedConfig = it }
    }

    /** Готовит интент входа (authorization_request) для AppAuth. */
    suspend fun authorizationIntent(service: AuthorizationService): Intent {
        val cfg = config()
        // The offline_access scope asks for a refresh token, which the saved AuthState needs for
        // silent re-authentication.
        val request = AuthorizationRequest.Builder(
            cfg, "YOUR_CLIENT_ID", ResponseTypeValues.CODE, Uri.parse(REDIRECT_URI),
        )
            .setScope("openid email profile offline_access telegram")
            .build()
        return service.getAuthorizationRequestIntent(request)
    }

    /**
     * Финализирует вход: обменивает код на токены, передаёт id_token бэкенду
     * и сохраняет полученный device-token. Возвращает, привязан ли Telegram.
     */
    suspend fun completeLogin(service: AuthorizationService, intent: Intent): Result<Boolean> {
        val resp = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        // A missing response means the flow was cancelled or failed. The intent's exception is
        // returned when present.
        if (resp == null) return Result.failure(ex ?: IOException("вход отменён"))

        val authState = AuthState(resp, ex)
        return withContext(Dispatchers.IO) {
            // Any exception from the exchange, the missing id_token check or the backend call
            // becomes Result.failure.
            runCatching {
                val tokenResp = exchangeToken(service, resp)
                authState.update(tokenResp.first, tokenResp.second)
                // exchangeToken can return a null token response when no exception came with it,
                // so this check also covers that case.
                val idToken = tokenResp.first?.idToken ?: throw IOException("Authentik не вернул id_token")

                val login = api.login(idToken, deviceName())
                store.deviceToken = login.deviceToken
                store.email = login.email
                store.telegramId = login.telegramId
                // AuthState is stored only after the backend login succeeds, so a failed login
                // leaves no state to reuse.
                store.authState = authState.jsonSerializeString()
                login.telegramLinked
            }
        }
    }

    /**
     * Тихое переподтверждение: обновляет id_token по сохранённому AuthState
     * и получает новый device-токен без участия пользователя.
     */
    suspend fun reauthenticateSilently(service: AuthorizationService): Boolean {
        val saved = store.authState ?: return false
        // Returns false when nothing is saved or the JSON can't be parsed.
        val authState = runCatching { AuthState.jsonDeserialize(saved) }.getOrNull() ?: return false
        return withContext(Dispatchers.IO) {
            // Unlike completeLogin, failures are logged and reduced to false, and the stored email
            // is left unchanged.
            runCatching {
                val idToken = suspendCancellableCoroutine<String> { cont ->
                    authState.performActionWithFreshTokens(service) { _, id, ex ->
                        if (ex != null) cont.resumeWithException(ex)
                        else if (id != null) cont.resume(id)
                        else cont.resumeWithException(IOException("нет id_token"))
                    }
                }
                val login = api.login(idToken, deviceName())
                store.deviceToken = login.deviceToken
                store.telegramId = login.telegramId
                store.authState = authState.jsonSerializeString()
                true
            }.onFailure { Log.w(TAG, "silent re-auth failed", it) }.getOrDefault(false)
        }
    }

    fun logout() {
        // A failed backend logout is ignored, so the local tokens are always cleared.
        runCatching { api.logout() }
        store.clear()
    }

    private suspend fun exchangeToken(service: AuthorizationService, resp: AuthorizationResponse) =
        suspendCancellableCoroutine<Pair<TokenResponse?, AuthorizationException?>> { cont ->
            service.performTokenRequest(resp.createTokenExchangeRequest()) { tokenResp, ex ->
                if (tokenResp == null && ex != null) cont.resumeWithException(ex)
                else cont.resume(tokenResp to ex)
            }
        }

    /**
     * This label goes to the backend with each login call.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}"

    companion object {
        private const val TAG = "AuthManager"
        const val REDIRECT_URI = "tech.velvilix.uho://oauth/callback"
    }
}
