/*
 * Drives crash recovery under Robolectric. A crash fed into the default uncaught-exception handler
 * must be kept by ErrorReporter, and it trips StartupGuard only if it comes before the screen has
 * settled. A tripped guard turns MainActivity aside to SafeModeActivity, and continuing from there
 * clears the guard. Reports reach the server through the log work, and the Ingest stub's fail
 * switch decides whether that delivery succeeds.
 */
package tech.velvilix.uho

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tech.velvilix.uho.diag.ErrorReporter
import tech.velvilix.uho.diag.LogWorker
import tech.velvilix.uho.diag.StartupGuard
import tech.velvilix.uho.stubs.Ingest
import tech.velvilix.uho.ui.MainActivity
import tech.velvilix.uho.ui.SafeModeActivity

class SafeModeTest : AppTest() {
    /**
     * Calls the installed handler directly on the test thread, so nothing really dies; the !!
     * fails the test if no handler is set.
     */
    private fun crash(message: String) =
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException(message))

    @Test
    fun aStartupCrashOpensSafeModeOnTheNextLaunchAndGoingOnClearsIt() {
        crash("бум при запуске")
        assertTrue(ErrorReporter.pending(context).single().contains("бум при запуске"))
        assertTrue(StartupGuard.isTripped(context))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A tripped guard makes MainActivity start SafeModeActivity and finish itself; that intent
        // is then reused to build the safe-mode screen.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SafeModeActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)

        val safe = Robolectric.buildActivity(SafeModeActivity::class.java, next).setup().get()
        val texts = Ui.texts(safe)
        assertEquals("Защитный режим", texts.first())
        // The screen shows the stored report, headed by the exception's class and message.
        assertTrue(texts.any { "java.lang.IllegalStateException: бум при запуске" in it })
        Ui.click(safe, "Продолжить")
        assertFalse(StartupGuard.isTripped(context))
        assertEquals(MainActivity::class.java.name, shadowOf(safe).nextStartedActivity.component!!.className)
        // Continuing also leaves the unique "uho-upload" work enqueued.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("uho-upload").get().isNotEmpty())

        // With the guard cleared, a new MainActivity starts nothing else and shows the sign-in
        // button.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(null, shadowOf(again).nextStartedActivity)
        assertTrue("Войти через acme" in Ui.texts(again))
    }

    @Test
    fun aCrashAfterTheScreenStartedDoesNotTripTheGuard() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Settling lets the first screen finish, so the later crash is kept as a report but not
        // treated as a startup crash.
        Ui.settle()
        crash("позже")
        assertFalse(StartupGuard.isTripped(context))
        assertEquals(1, ErrorReporter.pending(context).size)
    }

    @Test
    fun reportsReachTheServerAndAFailedDeliveryKeepsThem() {
        signIn()
        Ingest.fail = { true }
        ErrorReporter.report(context, "upload", "первый")
        // While the server fails, the log work ends up ENQUEUED again rather than finished, and
        // the report stays pending.
        assertEquals(WorkInfo.State.ENQUEUED, run("uho-logs").single().state)
        assertEquals(1, ErrorReporter.pending(context).size)

        Ingest.fail = { false }
        ErrorReporter.report(context, "upload", "второй")
        LogWorker.enqueue(context)
        run("uho-logs")
        // Both reports arrive in order, so the first one was not lost to the failed attempt.
        assertEquals(listOf("upload: первый", "upload: второй"), Ingest.reports.map { it.getString("tag") + ": " + it.getString("message") })
        assertTrue(ErrorReporter.pending(context).isEmpty())
    }
}
