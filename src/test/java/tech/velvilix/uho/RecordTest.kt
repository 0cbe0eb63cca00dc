/*
 * Tests recording end to end through the screen, the foreground service and the notification.
 * Recording runs on the stub microphone, and started services are run by hand. Further cases check
 * that the raw-microphone choice survives a new screen and that stopping works when the encoder
 * has no free input buffer. Each case first grants the microphone and notification permissions and
 * signs in.
 */
package tech.velvilix.uho

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaRecorder
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tech.velvilix.uho.record.LevelHint
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.stubs.Adts
import tech.velvilix.uho.stubs.BusyEncoder
import tech.velvilix.uho.stubs.Host
import tech.velvilix.uho.stubs.Microphone
import tech.velvilix.uho.stubs.RawMicAudioManager
import tech.velvilix.uho.ui.MainActivity

class RecordTest : AppTest() {
    private fun recorderScreen(): MainActivity {
        signIn()
        // Both permissions are granted up front, so recording starts without permission prompts.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun recordingNotification() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .single { it.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Идёт запись") }

    @Test
    fun recordsTwoMeetingsFromTheScreenAndStopsFromScreenAndNotification() {
        val screen = recorderScreen()
        assertTrue("anna@example.org" in Ui.texts(screen))
        // Without the raw-mic AudioManager shadow the raw-microphone switch is not offered.
        assertFalse(Ui.texts(screen).any { "Сырой микрофон" in it })

        Ui.type(screen, "Планёрка")
        // Ten seconds at full 16-bit amplitude (32,767) must produce the LOUD hint and its
        // overload warning.
        Microphone.speak(10.0, 32_767)
        Ui.click(screen, "Записать")
        Host.runStartedServices()
        waitFor("10 s of loud audio") { RecordingService.state.value?.levelHint == LevelHint.LOUD && Microphone.drained() }
        waitFor("the duration on screen") { "0:10" in Ui.texts(screen) }
        assertTrue("Перегрузка: отодвиньте телефон от ближнего говорящего." in Ui.texts(screen))
        val first = store.list().single()
        // A second start while recording is ignored, so the store still holds one recording.
        RecordingService.start(context, "Вторая, лишняя")
        Host.runStartedServices()
        assertEquals(1, store.list().size)
        Ui.click(screen, "Стоп")
        Host.runStartedServices()

        // The same length at amplitude 300 must produce the QUIET hint.
        Microphone.speak(10.0, 300)
        Ui.click(screen, "Записать")
        Host.runStartedServices()
        waitFor("10 s of quiet audio") { RecordingService.state.value?.levelHint == LevelHint.QUIET && Microphone.drained() }
        waitFor("the notification") { recordingNotification().extras.getString(Notification.EXTRA_TEXT) == "Идёт запись · 0:10" }
        // The second recording is stopped from the notification's Стоп action instead of the
        // screen.
        recordingNotification().actions.single { it.title == "Стоп" }.actionIntent.send()
        Ui.settle()
        Host.runStartedServices()
        assertFalse(RecordingService.isRecording)

        // Newest first: the second recording, which has the default "Встреча …" title, comes
        // before Планёрка.
        val (second, earlier) = store.list()
        assertEquals(first.uploadId, earlier.uploadId)
        assertEquals("Планёрка", earlier.title)
        assertTrue(second.title.startsWith("Встреча "))
        for (r in listOf(earlier, second)) {
            assertTrue(r.finalized)
            assertEquals(10, r.durationSec)
            val audio = store.audioFile(r.uploadId).readBytes()
            assertEquals(79, Adts.frames(audio).size) // a frame per read: 78 reads of 4096 bytes and the rest
        }
        // Finishing a recording queues upload work.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("uho-upload").get().isNotEmpty())
    }

    @Test
    @Config(shadows = [RawMicAudioManager::class])
    fun rawMicSwitchIsKeptAndUsedByTheNextRecording() {
        var screen = recorderScreen()
        Ui.toggle(screen)
        // The screen is rebuilt, so the switch must come from stored settings and not from the old
        // screen's state.
        screen.finish()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.click(screen, "Записать")
        Host.runStartedServices()
        // The next recording must use the UNPROCESSED audio source.
        waitFor("the microphone") { Microphone.lastSource == MediaRecorder.AudioSource.UNPROCESSED }
    }

    @Test
    @Config(shadows = [BusyEncoder::class])
    fun stopEndsTheRecordingWhenTheEncoderHasNoInputBufferFree() {
        val screen = recorderScreen()
        Microphone.speak(1.0, 3_000)
        Ui.click(screen, "Записать")
        Host.runStartedServices()
        waitFor("a second of audio") { RecordingService.state.value?.durationSec == 1 }
        // From here the stub encoder has no input buffer free, which is the situation Stop must
        // still handle.
        BusyEncoder.busy = true
        Ui.click(screen, "Стоп")
        Host.runStartedServices()
        // Stopping must end the recorder thread, not leave it waiting for a buffer.
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "aac-recorder" })
    }
}
