/*
 * Drives sign-in through the screen with stubbed browser and issuer pages. It checks the device
 * token the ingest stub stores, sign-out, cancel and refusal messages, and the renewal of a token
 * the server no longer accepts during an upload.
 */
package tech.velvilix.uho

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.stubs.Browser
import tech.velvilix.uho.stubs.Ingest
import tech.velvilix.uho.stubs.Issuer
import tech.velvilix.uho.ui.MainActivity
import tech.velvilix.uho.upload.UploadScheduler

class LoginTest : AppTest() {
    private fun openSignIn(s: MainActivity) {
        Ui.click(s, "Войти через acme")
        // The sign-in page counts as open once the screen has started an activity for a result.
        waitFor("AppAuth's sign-in page") { shadowOf(s).peekNextStartedActivityForResult() != null }
    }

    private fun signInFromTheScreen(): MainActivity {
        val s = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openSignIn(s)
        Browser.signIn(s)
        waitFor("the recorder screen") { "anna@example.org" in Ui.texts(s) }
        return s
    }

    @Test
    fun signsInThroughTheIssuerAndSignsOut() {
        Ingest.telegram["anna@example.org"] = 4242
        val s = signInFromTheScreen()
        val token = TokenStore(context).deviceToken!!
        assertEquals("anna@example.org", Ingest.tokens[token])
        assertEquals(4242L, TokenStore(context).telegramId)
        // Telegram is linked for this account, so the not-linked note must be absent.
        assertTrue("Telegram не привязан — расшифровки будут только здесь." !in Ui.texts(s))

        Ui.click(s, "Выйти")
        waitFor("the login screen") { "Войти через acme" in Ui.texts(s) }
        // Signing out revokes the token on the server and removes it from the device.
        assertTrue(token !in Ingest.tokens)
        assertEquals(null, TokenStore(context).deviceToken)
    }

    @Test
    fun aCancelledOrRefusedSignInShowsItsMessageAndTheButtonWorksAgain() {
        val s = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openSignIn(s)
        Browser.cancel(s)
        waitFor("the message") { Ui.texts(s).any { it.startsWith("Вход не удался: ") } }

        // With no user, the issuer refuses the next sign-in.
        Issuer.user = null
        openSignIn(s)
        Browser.signIn(s)
        waitFor("the refusal") { "Вход не удался: отказано (1.1002)" in Ui.texts(s) }
        assertEquals(null, TokenStore(context).deviceToken)
    }

    @Test
    fun anUnacceptedDeviceTokenIsRenewedSilentlyByTheUpload() {
        signInFromTheScreen()
        val old = TokenStore(context).deviceToken!!
        // The server forgets every token, so the stored one is rejected on the next upload.
        Ingest.tokens.clear()
        val r = recording("После сбоя", adts(100))
        UploadScheduler.enqueue(context)
        run("uho-upload")
        // The first run of the upload work must already have replaced the token.
        val renewed = TokenStore(context).deviceToken!!
        assertNotEquals(old, renewed)
        assertEquals("anna@example.org", Ingest.tokens[renewed])
        // A second run completes the upload with the renewed token, and the recording gets job 1.
        run("uho-upload")
        assertEquals(1L, store.get(r.uploadId)!!.jobId)
    }
}
