/*
 * Exercises the self-update path. The UpdateChannel stub publishes a version with an APK built for
 * a given package and key. UpdateWorker.checkNow, followed by running its unique work, lets
 * Updater judge that APK, and a fresh MainActivity then shows the outcome. The ApkArchives shadow
 * signs the installed package with the same key, so APKs with matching and mismatching signatures
 * can be set up. It also answers PackageInstaller sessions.
 */
package tech.velvilix.uho

import android.content.pm.PackageInstaller
import android.provider.Settings
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.stubs.ApkArchives
import tech.velvilix.uho.stubs.Host
import tech.velvilix.uho.stubs.Https
import tech.velvilix.uho.stubs.Reply
import tech.velvilix.uho.stubs.UpdateChannel
import tech.velvilix.uho.ui.MainActivity
import tech.velvilix.uho.update.UpdateWorker
import tech.velvilix.uho.update.Updater

@Config(shadows = [ApkArchives::class])
class UpdateTest : AppTest() {
    /**
     * The installed app's signing key. An APK built with other bytes, such as byteArrayOf(9),
     * counts as signed by the wrong key.
     */
    private val key = byteArrayOf(1, 2, 3)
    private val pm get() = shadowOf(context.packageManager)

    @Before
    fun device() {
        ApkArchives.sign(pm.getInternalMutablePackageInfo(context.packageName), key)
        // Updater is reached statically, so its files and last error are reset before each test.
        Updater.cleanup(context)
        Updater.clearError()
        signIn()
    }

    /**
     * Runs one immediate check, then builds a new MainActivity so that assertions read a screen
     * built from that check's outcome.
     */
    private fun check(): MainActivity {
        UpdateWorker.checkNow(context)
        run("uho-update-now")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun offersTheUpdateAsksForThePermissionThenInstallsItThroughPackageInstaller() {
        // Version code 160 is above the installed 1.8, so 1.9 is offered, and its notes follow the
        // installed version in one text.
        UpdateChannel.publish("1.9", 160, UpdateChannel.apk(context.packageName, 160, key), notes = "Быстрее выгрузка.")
        var s = check()
        assertTrue("Обновление 1.9" in Ui.texts(s))
        assertTrue("Установлена 1.8. Быстрее выгрузка." in Ui.texts(s))
        // Installing from unknown sources is not yet allowed, so the button opens the system
        // settings page for this package instead of installing.
        Ui.click(s, "Разрешить установку из uho")
        val settings = shadowOf(s).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:tech.velvilix.uho", settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        s = check()
        // Once installs are allowed, the next check opens exactly one installer session; a success
        // answer then clears the offer from state and screen.
        val session = context.packageManager.packageInstaller.allSessions.single()
        ApkArchives.answer(context, session.sessionId, PackageInstaller.STATUS_SUCCESS)
        Ui.settle()
        assertEquals(null, Updater.state.value.available)
        assertFalse(Ui.texts(s).any { it.startsWith("Обновление") })
    }

    @Test
    fun refusesABadDownloadAnOlderVersionAndInstallsNothingWhileRecording() {
        pm.setCanRequestPackageInstalls(true)
        val good = UpdateChannel.apk(context.packageName, 160, key)
        // A checksum of 64 zeros cannot match the APK, so the check ends on a retry screen that
        // reports the mismatch.
        UpdateChannel.publish("1.9", 160, good, sha256 = "00".repeat(32))
        val retry = check()
        assertTrue(Ui.texts(retry).any { it.startsWith("sha256 не сошлась") })
        // The latch holds the download request open so the in-progress text can be seen; releasing
        // it lets the server answer 404, and the retry button comes back.
        val held = CountDownLatch(1)
        Https.serve("updates.example") { held.await(); Reply(404, "") }
        Ui.click(retry, "Обновить")
        waitFor("the download") { "Скачиваю…" in Ui.texts(retry) }
        held.countDown()
        waitFor("the failed download") { "Обновить" in Ui.texts(retry) }
        UpdateChannel.reset()
        UpdateChannel.publish("1.9", 160, UpdateChannel.apk(context.packageName, 160, byteArrayOf(9)))
        assertTrue("APK подписан не тем ключом — установка отменена" in Ui.texts(check()))
        UpdateChannel.publish("1.9", 160, UpdateChannel.apk("org.example.other", 160, key))
        assertTrue("APK от другого приложения: org.example.other" in Ui.texts(check()))

        // An older version code, 150 against the installed build, is not offered at all.
        UpdateChannel.publish("1.7", 150, UpdateChannel.apk(context.packageName, 150, key))
        assertFalse(Ui.texts(check()).any { it.startsWith("Обновление") })

        // While RecordingService runs, a valid update is deferred: the screen says so and no
        // installer session is opened.
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        RecordingService.start(context, "Совещание")
        Host.runStartedServices()
        UpdateChannel.publish("1.9", 160, good)
        val s = check()
        assertTrue("Идёт запись — обновление поставится после неё." in Ui.texts(s))
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
