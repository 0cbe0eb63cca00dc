/*
 * Captures the microphone as 16-bit mono PCM at 16 kHz on a background thread, encodes it to
 * AAC-LC and appends each encoded frame, prefixed with its own 7-byte ADTS header, to the output
 * file. start launches runLoop, which opens the mic and encoder, then hands both to pump. pump
 * reads a chunk, updates the level fields, queues the chunk to the encoder and drains finished
 * frames, until stop clears the running flag. After that, pump sends end-of-stream and drains the
 * tail. level, recordedSamples and levelHint are written only by the recording thread and are
 * volatile so other threads can poll them.
 */
package tech.velvilix.uho.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.MicrophoneDirection
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * Пишет микрофон сразу в AAC (ADTS) моно 16 кГц 48 кбит/с,
 * дописывая кадры в конец файла.
 */
class AacRecorder(
    private val outputFile: File,
    private val onError: (Throwable) -> Unit,
    // Сырой голос (UNPROCESSED) — если устройство умеет.
    private val preferUnprocessed: Boolean = false,
) {

    /**
     * Guards against a second concurrent start and is polled by pump on every read; runLoop clears
     * it in finally, so after a failure start can launch a new thread.
     */
    private val running = AtomicBoolean(false)
    private var thread: Thread? = null

    /** Текущий уровень записи 0…1 */
    @Volatile var level: Float = 0f
        private set

    /**
     * Counts 16-bit samples, not bytes, and is never reset, so it keeps growing across start/stop
     * cycles on the same instance.
     */
    @Volatile var recordedSamples: Long = 0
        private set

    /**
     * Integer division truncates: 40 000 samples gives 2 seconds.
     */
    val durationSec: Int
        get() = (recordedSamples / SAMPLE_RATE).toInt()

    // подсказка по уровню сигнала — по пику за недавнее окно и числу клиппинга
    @Volatile var levelHint: LevelHint = LevelHint.OK
        private set
    /**
     * These window counters are touched only by measureLevel on the recording thread.
     */
    private var windowPeak = 0
    private var windowClipped = 0
    private var windowReads = 0

    fun start() {
        if (!running.compareAndSet(false, true)) return
        thread = Thread({ runLoop() }, "aac-recorder").also { it.start() }
    }

    fun stop() {
        running.set(false)
        // Waits up to 5 s so the end-of-stream drain and the final sync can finish; on timeout the
        // thread may still be writing when the field is cleared.
        thread?.join(5_000)
        thread = null
    }

    private fun runLoop() {
        var record: AudioRecord? = null
        var encoder: MediaCodec? = null
        try {
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            check(minBuf > 0) { "AudioRecord не поддерживает 16 кГц моно" }
            // At least twice the platform minimum and at least 8192 bytes, twice one read chunk.
            record = createAudioRecord(max(minBuf * 2, READ_CHUNK * 2))
            check(record.state == AudioRecord.STATE_INITIALIZED) { "микрофон недоступен" }

            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                // One full read (at most 4096 bytes) must fit a single encoder input buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_CHUNK * 2)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            record.startRecording()

            // Append mode lets each session add frames after earlier ones; self-contained ADTS
            // frames keep the joined file one continuous stream.
            FileOutputStream(outputFile, /* append = */ true).use { out ->
                pump(record, encoder, out)
                out.fd.sync()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "recording failed", t)
            onError(t)
        } finally {
            running.set(false)
            // Each release is wrapped separately so one throwing does not skip the rest.
            runCatching { record?.stop() }
            runCatching { record?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
        }
    }

    /**
     * Открывает микрофон по цепочке источников: сырой голос (если просили) →
     * VOICE_RECOGNITION → MIC.
     */
    @Suppress("DEPRECATION")
    private fun createAudioRecord(bufferSize: Int): AudioRecord {
        val sources = buildList {
            if (preferUnprocessed) add(MediaRecorder.AudioSource.UNPROCESSED)
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            add(MediaRecorder.AudioSource.MIC)
        }
        for (source in sources) {
            val candidate = runCatching {
                AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            }.getOrNull()
            // A source can throw or construct uninitialized; either way the candidate is released
            // and the next source is tried.
            if (candidate != null && candidate.state == AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "audio source=$source")
                preferOmnidirectional(candidate)
                return candidate
            }
            runCatching { candidate?.release() }
        }
        error("не удалось открыть микрофон")
    }

    /**
     * Просит не направлять микрофон в какую-либо сторону и взять самое
     * широкое поле захвата.
     */
    private fun preferOmnidirectional(record: AudioRecord) {
        // Both direction and field-dimension hints exist only from API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching {
            record.setPreferredMicrophoneDirection(MicrophoneDirection.MIC_DIRECTION_UNSPECIFIED)
            record.setPreferredMicrophoneFieldDimension(-1f)
        }.onFailure { Log.i(TAG, "omni mic hint rejected: ${it.message}") }
    }

    private fun pump(record: AudioRecord, encoder: MediaCodec, out: FileOutputStream) {
        val pcm = ByteArray(READ_CHUNK)
        val bufferInfo = MediaCodec.BufferInfo()
        var presentationUs = 0L
        var flushCounter = 0

        while (running.get()) {
            val read = record.read(pcm, 0, pcm.size)
            // Zero and any negative result other than the two fatal errors are skipped, and the
            // loop reads again.
            if (read <= 0) {
                if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                    error("чтение с микрофона вернуло $read")
                }
                continue
            }
            // Bytes to samples: a full 4096-byte read adds 2048.
            recordedSamples += read / 2
            measureLevel(pcm, read)

            // If no input buffer frees within 10 ms, the chunk is not encoded and presentationUs
            // stays put, while recordedSamples has already counted it.
            val inputIndex = encoder.dequeueInputBuffer(10_000)
            if (inputIndex >= 0) {
                encoder.getInputBuffer(inputIndex)?.let { input ->
                    input.clear()
                    input.put(pcm, 0, read)
                    encoder.queueInputBuffer(inputIndex, 0, read, presentationUs, 0)
                }
                // Bytes to microseconds at 32 000 bytes per second: 4096 bytes advance the
                // timestamp by 128 000 µs.
                presentationUs += read.toLong() * 1_000_000L / (SAMPLE_RATE * 2)
            }
            // Draining after every input keeps output buffers from backing up; mid-recording it
            // returns as soon as nothing is ready.
            drainEncoder(encoder, bufferInfo, out)

            // With full reads, 40 iterations is about 5.1 s of audio between syncs.
            if (++flushCounter >= FLUSH_EVERY) {
                flushCounter = 0
                runCatching { out.fd.sync() }
            }
        }

        // чистое завершение — дотащить хвост, чтобы сегмент не рвало на краю
        val inputIndex = encoder.dequeueInputBuffer(10_000)
        // EOS goes in only if an input buffer frees within 10 ms. Draining then loops until the
        // EOS flag comes out; without it, draining takes what the encoder has ready and ends.
        if (inputIndex >= 0) {
            // An empty buffer flagged end-of-stream at the last timestamp asks the encoder to
            // flush its pending frames.
            encoder.queueInputBuffer(inputIndex, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drainEncoder(encoder, bufferInfo, out, endOfStream = inputIndex >= 0)
    }

    private fun measureLevel(pcm: ByteArray, read: Int) {
        var peak = 0
        var i = 0
        while (i + 1 < read) {
            // Little-endian sample: the low byte is masked to 0–255 and the shifted high byte
            // keeps the sign, so bytes FF FF give -1 and a peak of 1.
            val sample = abs((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8))
            if (sample > peak) peak = sample
            i += 2
        }
        // Fast attack, slow release: a loud read jumps straight up, while silence decays it 1.0 →
        // 0.75 → 0.56 per read.
        level = max(peak / 32767f, level * LEVEL_DECAY)
        // Counts reads whose peak clipped, not clipped samples.
        if (peak >= CLIP_PEAK) windowClipped++
        if (peak > windowPeak) windowPeak = peak
        // подсказку пересчитываем раз в окно из ~78 чтений,
        // а не на каждый чанк — иначе она мигает по одному выпавшему кадру 4096
        if (++windowReads >= HINT_WINDOW_READS) {
            // LOUD takes precedence, so a window with both enough clipping and a low peak cannot
            // occur as QUIET.
            levelHint = when {
                windowClipped >= HINT_CLIPPED_READS -> LevelHint.LOUD
                windowPeak < QUIET_PEAK -> LevelHint.QUIET
                else -> LevelHint.OK
            }
            windowReads = 0; windowPeak = 0; windowClipped = 0
        }
    }

    private fun drainEncoder(
        encoder: MediaCodec,
        bufferInfo: MediaCodec.BufferInfo,
        out: FileOutputStream,
        endOfStream: Boolean = false,
    ) {
        while (true) {
            val outIndex = encoder.dequeueOutputBuffer(bufferInfo, 10_000)
            when {
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // Only the final drain keeps polling until the end-of-stream buffer appears.
                    if (!endOfStream) return
                    // в конце ждём EOS — продолжаем цикл
                }
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> Unit // ADTS, заголовок в кадре
                outIndex >= 0 -> {
                    val buffer = encoder.getOutputBuffer(outIndex) ?: continue
                    // Codec-config output is dropped because the ADTS header carries the same
                    // profile, rate and channel data.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && bufferInfo.size > 0) {
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        // The ADTS length field counts the header too: a 120-byte payload gives
                        // 127.
                        val frame = ByteArray(ADTS_HEADER_SIZE + bufferInfo.size)
                        writeAdtsHeader(frame, frame.size)
                        buffer.get(frame, ADTS_HEADER_SIZE, bufferInfo.size)
                        out.write(frame)
                    }
                    encoder.releaseOutputBuffer(outIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /** ADTS-шапка под AAC LC, моно, 16 кГц — формат для сырых .aac файлов. */
    private fun writeAdtsHeader(packet: ByteArray, packetLen: Int) {
        val profile = 1 // AAC LC: audioObjectType - 1
        val freqIdx = 8 // 16000 Hz
        val chanCfg = 1 // 1 канал
        packet[0] = 0xFF.toByte()
        packet[1] = 0xF1.toByte() // MPEG-4, layer 0, без CRC
        // Evaluates to 0x60: profile bits 0x40, frequency index 0x20, and the top channel bit 0.
        packet[2] = ((profile shl 6) + (freqIdx shl 2) + (chanCfg shr 2)).toByte()
        // The 13-bit frame length spans bytes 3–5: for length 127 they become 0x40, 0x0F and 0xFF.
        packet[3] = (((chanCfg and 3) shl 6) + (packetLen shr 11)).toByte()
        packet[4] = ((packetLen and 0x7FF) shr 3).toByte()
        // The low 5 bits here and the 6 high bits of byte 6 set buffer fullness to 0x7FF; byte 6's
        // last two bits declare one raw data block per frame.
        packet[5] = (((packetLen and 7) shl 5) + 0x1F).toByte()
        packet[6] = 0xFC.toByte()
    }

    companion object {
        private const val TAG = "AacRecorder"

        // моно 16 кГц, AAC-LC 48 кбит/с
        const val SAMPLE_RATE = 16_000
        private const val BIT_RATE = 48_000

        /**
         * Bytes per read: 2048 samples, 128 ms of audio.
         */
        private const val READ_CHUNK = 4096
        private const val FLUSH_EVERY = 40
        private const val ADTS_HEADER_SIZE = 7
        private const val LEVEL_DECAY = 0.75f

        // подсказка по уровню: клиппинг при пике под потолком Short
        private const val CLIP_PEAK = 32_000
        private const val HINT_WINDOW_READS = 78   // чтений в окне подсказки
        private const val HINT_CLIPPED_READS = 5   // ≥ столько перегруженных чтений в окне — громко
        private const val QUIET_PEAK = 600         // пик окна ниже — тихо ≈ -34 дБ
    }
}
