package tech.velvilix.uho

import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvilix.uho.auth.TokenStore
import tech.velvilix.uho.record.RecordingService
import tech.velvilix.uho.record.RecordingStore
import tech.velvilix.uho.stubs.Host
import tech.velvilix.uho.stubs.Ingest

/** The host's part for every test: stand-ins, the servers, and WorkManager run by the test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val store get() = RecordingStore(context)

    @Before
    fun host() {
        // The main looper is emptied between tests, taking messages that Compose's main dispatcher
        // still counts as posted; it would never post again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            main.javaClass.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        Host.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build())
    }

    /** A recording left running would stay in RecordingService's state for the next test. */
    @After
    fun stopRecording() {
        if (!RecordingService.isRecording) return
        RecordingService.stop(context)
        Host.runStartedServices()
    }

    fun signIn(email: String = "anna@example.org") = Ingest.issueToken(email).also { TokenStore(context).apply { deviceToken = it; this.email = email } }

    /** Runs the queued work of [name] as WorkManager would once its network and delay are there. */
    fun run(name: String): List<WorkInfo> {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val wm = WorkManager.getInstance(context)
        val started = wm.getWorkInfosForUniqueWork(name).get().filter { it.state == WorkInfo.State.ENQUEUED }
        for (info in started) {
            driver.setAllConstraintsMet(info.id)
            driver.setInitialDelayMet(info.id)
            if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id)
        }
        // CoroutineWorkers finish on their own dispatcher: wait until each has run once more.
        waitFor("work $name") {
            wm.getWorkInfosForUniqueWork(name).get().let { now ->
                started.all { s ->
                    now.any { it.id == s.id && it.state != WorkInfo.State.RUNNING && (it.runAttemptCount > s.runAttemptCount || it.periodicityInfo != null) }
                }
            }
        }
        return wm.getWorkInfosForUniqueWork(name).get()
    }

    /** [frames] ADTS frames of AAC-LC mono 16 kHz, each [size] bytes with its header. */
    fun adts(frames: Int, size: Int = 200): ByteArray = ByteArrayOutputStream().apply {
        repeat(frames) { n ->
            write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x60, (0x40 + (size shr 11)).toByte(), (size and 0x7FF shr 3).toByte(),
                ((size and 7 shl 5) + 0x1F).toByte(), 0xFC.toByte()))
            write(ByteArray(size - 7) { (it * 7 + n).toByte() })
        }
    }.toByteArray()

    fun recording(title: String, audio: ByteArray, finalized: Boolean = true) = store.create(title).also { r ->
        store.audioFile(r.uploadId).writeBytes(audio)
        store.update(r.uploadId) { it.copy(finalized = finalized, durationSec = 60) }
    }
}

/** Waits for another thread (up to 20 s), letting the main looper and Compose run meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!cond()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Ui.settle(32)
        Thread.sleep(20)
    }
}
