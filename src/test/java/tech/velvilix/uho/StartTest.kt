/*
 * Checks a cold start with no signed-in user. The application object must be UhoApp, and the first
 * MainActivity screen must show exactly three texts, in order. This class extends no shared test
 * base, so it calls Host.install itself before building the activity.
 */
package tech.velvilix.uho

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import tech.velvilix.uho.stubs.Host
import tech.velvilix.uho.ui.MainActivity

/** The start: UhoApp, then MainActivity on the login screen; writes target/start.png and prints the texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun startsOnTheLoginScreen() {
        Host.install()
        assertTrue(RuntimeEnvironment.getApplication() is UhoApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = Ui.texts(activity)
        // The screenshot is only written out for inspection; the assertion below checks the texts
        // alone.
        Ui.screenshot(activity, File("target/start.png"))
        println("screen (target/start.png): $texts")
        assertEquals(listOf("uho", "Запись офлайн-встреч с расшифровкой", "Войти через acme"), texts)
    }
}
