// Stand-in for the device's microphone and AAC encoder, fed to Robolectric's AudioRecord and
// MediaCodec shadows. The microphone plays the 16-bit samples a test queues, then is silent
// (reads return nothing); the encoder packs each PCM buffer into a shorter payload (no real AAC
// encoder can be had here), which AacRecorder frames as ADTS.
package tech.velvilix.uho.stubs

import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Microphone {
    private val pcm = LinkedBlockingQueue<Byte>()
    /** The audio source of the last AudioRecord opened. */
    @Volatile var lastSource = -1

    fun install() {
        pcm.clear()
        lastSource = -1
        BusyEncoder.busy = false
        ShadowAudioRecord.setSourceProvider { record: AudioRecord ->
            lastSource = record.audioSource
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    var n = 0
                    while (n < size) data[offset + n++] = pcm.poll() ?: break
                    if (n == 0) Thread.sleep(5)
                    return n
                }
            }
        }
        ShadowMediaCodec.clearCodecs()
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            // Keeps every eighth byte: a payload of an eighth of the PCM.
            while (input.remaining() >= 8) { output.put(input.get()); input.position(input.position() + 7) }
            input.position(input.limit())
        })
    }

    /** Queues [seconds] of a 440 Hz tone at [peak] (0..32767) as 16 kHz mono PCM. */
    fun speak(seconds: Double, peak: Int) {
        val samples = (seconds * 16_000).toInt()
        val buf = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { buf.putShort((peak * sin(2 * PI * 440 * it / 16_000)).toInt().toShort()) }
        buf.array().forEach(pcm::add)
    }

    /** True once every queued sample has been read. */
    fun drained() = pcm.isEmpty()
}

/** A device whose AudioManager reports UNPROCESSED capture support; use with @Config(shadows = ...). */
@Implements(AudioManager::class)
class RawMicAudioManager : ShadowAudioManager() {
    @field:RealObject private lateinit var audioManager: AudioManager

    @Implementation
    fun getProperty(key: String): String? =
        if (key == AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) "true"
        else Shadow.directlyOn(audioManager, AudioManager::class.java, "getProperty", ClassParameter.from(String::class.java, key))
}

/** An encoder with no input buffer to spare while [busy]; use with @Config(shadows = ...). */
@Implements(MediaCodec::class)
class BusyEncoder : ShadowMediaCodec() {
    @Implementation
    override fun native_dequeueInputBuffer(timeoutUs: Long): Int =
        if (busy) MediaCodec.INFO_TRY_AGAIN_LATER else super.native_dequeueInputBuffer(timeoutUs)

    companion object {
        @Volatile var busy = false
    }
}
