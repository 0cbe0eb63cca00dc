// Stand-in for the OpenID Connect issuer that AuthManager names (https://auth.idp.example/application/o/app/):
// discovery, the authorize page (signs in [user] at once and redirects with a code), and the token
// endpoint with the authorization_code (PKCE checked) and refresh_token grants. Its id_tokens are
// HS256 JWTs that the ingest stand-in verifies.
package tech.velvilix.uho.stubs

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object Issuer {
    const val BASE = "https://auth.idp.example/application/o/app/"
    private val secret = UUID.randomUUID().toString().toByteArray()
    private class Grant(val email: String, val clientId: String, val nonce: String?, val challenge: String?)
    private val codes = HashMap<String, Grant>()
    private val refresh = HashMap<String, Grant>()
    /** Who signs in on the authorize page; null answers access_denied, as a refusing user would. */
    var user: String? = "anna@example.org"

    fun reset() {
        codes.clear(); refresh.clear(); user = "anna@example.org"
        Https.serve("auth.idp.example", ::answer)
    }

    @Synchronized
    fun answer(c: Call): Reply = when (c.path.removePrefix("/application/o/app/")) {
        ".well-known/openid-configuration" -> Reply(200, JSONObject()
            .put("issuer", BASE).put("authorization_endpoint", BASE + "authorize").put("token_endpoint", BASE + "token")
            .put("jwks_uri", BASE + "jwks").put("response_types_supported", JSONArray(listOf("code")))
            .put("subject_types_supported", JSONArray(listOf("public")))
            .put("id_token_signing_alg_values_supported", JSONArray(listOf("HS256"))).toString())
        "authorize" -> {
            val q = c.query
            val back = q.getValue("redirect_uri") + "?state=" + q["state"]
            val email = user
            if (email == null) Reply(302, location = "$back&error=access_denied&error_description=" + java.net.URLEncoder.encode("отказано", "UTF-8"))
            else {
                val code = UUID.randomUUID().toString()
                codes[code] = Grant(email, q.getValue("client_id"), q["nonce"], q["code_challenge"])
                Reply(302, location = "$back&code=$code")
            }
        }
        "token" -> token(c.form)
        else -> Reply(404, "")
    }

    private fun token(f: Map<String, String>): Reply {
        // The code grant checks only PKCE; RFC 6749 also has the token endpoint match client_id
        // and redirect_uri against the code, which this stub ignores.
        val grant = when (f["grant_type"]) {
            "authorization_code" -> codes.remove(f["code"])?.takeIf { g ->
                g.challenge == null || g.challenge == b64(MessageDigest.getInstance("SHA-256").digest(f["code_verifier"].orEmpty().toByteArray()))
            }
            "refresh_token" -> refresh[f["refresh_token"]]?.let { Grant(it.email, it.clientId, null, null) }
            else -> null
        } ?: return Reply(400, JSONObject().put("error", "invalid_grant").toString())
        val rt = UUID.randomUUID().toString().also { refresh[it] = grant }
        return Reply(200, JSONObject().put("access_token", UUID.randomUUID().toString()).put("token_type", "Bearer")
            .put("expires_in", 3600).put("refresh_token", rt).put("id_token", idToken(grant)).toString())
    }

    private fun idToken(g: Grant): String {
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject().put("iss", BASE).put("sub", g.email).put("aud", g.clientId).put("email", g.email)
            .put("iat", now).put("exp", now + 3600)
        g.nonce?.let { claims.put("nonce", it) }
        val body = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(claims.toString().toByteArray())
        return body + "." + b64(sign(body))
    }

    /** The e-mail of a genuine, unexpired id_token of this issuer, or null. */
    fun verify(token: String): String? {
        val parts = token.split('.')
        // Checks only the HMAC and exp, not iss, aud or nonce as OpenID Connect asks of an
        // id_token's verifier.
        if (parts.size != 3 || b64(sign(parts[0] + "." + parts[1])) != parts[2]) return null
        val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE)))
        return claims.getString("email").takeIf { claims.getLong("exp") > System.currentTimeMillis() / 1000 }
    }

    private fun sign(s: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray())
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
