package tech.velvilix.uho

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.velvilix.uho.auth.TokenStore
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
        Host.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    fun signIn(email: String = "anna@example.org") = Ingest.issueToken(email).also { TokenStore(context).apply { deviceToken = it; this.email = email } }

    /** Runs the queued work of [name] as WorkManager would once its network and delay are there. */
    fun run(name: String): List<WorkInfo> {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        for (info in WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()) {
            if (info.state != WorkInfo.State.ENQUEUED) continue
            driver.setAllConstraintsMet(info.id)
            driver.setInitialDelayMet(info.id)
        }
        // CoroutineWorkers finish on their own dispatcher: wait for them.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
            if (infos.none { it.state == WorkInfo.State.RUNNING } || System.currentTimeMillis() > deadline) return infos
            Thread.sleep(10)
        }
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
