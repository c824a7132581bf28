/*
 * Listens to the microphone on a background thread and runs a sherpa-onnx keyword spotter over 16
 * kHz mono 16-bit audio, calling onWake when a keyword is found. start launches a daemon thread
 * that runs loop with a generation number, and stop bumps that number and interrupts the thread.
 * The loop owns the recorder, spotter and stream. It drops the recorder while MicArbiter reports
 * busy or the permission is missing, and reopens it later. An energy gate keeps recent quiet
 * chunks in a small ring and feeds the model only during speech and a short tail after it.
 */
package com.evlelor.home

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt

/** Sherpa-onnx Zipformer KWS wake-word engine running natively in the app. */
class WakeWordEngine(private val ctx: Context, private val onWake: () -> Unit) {
    companion object {
        private const val TAG = "QvxWake"
        private const val SAMPLE_RATE = 16000
    }

    /**
     * Volatile because the loop thread reads it; it is cleared by stop, or by the loop's finally
     * block when that loop is still the current generation.
     */
    @Volatile var isRunning = false
        private set
    private var thread: Thread? = null
    /** Bumped by every start and stop, so a loop thread left from an earlier start ends. */
    @Volatile private var generation = 0

    @Synchronized fun start() {
        if (isRunning) return
        isRunning = true
        // The new thread keeps the number it was started with, so an older thread still running
        // sees a different generation at its next check and exits.
        val gen = ++generation
        // As a daemon thread, it does not keep the process alive on its own.
        thread = Thread({ loop(gen) }, "qvx-wakeword").apply { isDaemon = true; start() }
    }

    /**
     * This does not wait. The loop thread releases the recorder and model itself in its finally
     * block, even when it ends only after a later start.
     */
    @Synchronized fun stop() {
        isRunning = false
        generation++
        thread?.interrupt()
        thread = null
    }

    private fun hasMic(): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun createRecord(): AudioRecord? {
        val minBuf = try {
            AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        } catch (e: Exception) { -1 }
        // With a minimum of 1280 bytes, twice that is 2560, so 64000 bytes is used, which is about
        // 2 s of 16-bit mono audio at 16 kHz.
        val bufSize = if (minBuf > 0) maxOf(minBuf * 2, 64000) else 64000
        val sources = arrayOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
        )
        // Sources are tried in order; an instance that fails to initialise is released before the
        // next is tried, and null makes the caller wait 800 ms and retry.
        for (src in sources) {
            try {
                val rec = AudioRecord(src, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                                      AudioFormat.ENCODING_PCM_16BIT, bufSize)
                if (rec.state == AudioRecord.STATE_INITIALIZED) return rec
                rec.release()
            } catch (e: Exception) {
                Log.w(TAG, "AudioRecord create failed for source $src", e)
            }
        }
        return null
    }

    private fun loop(gen: Int) {
        var spotter: KeywordSpotter? = null
        var kws: OnlineStream? = null
        var rec: AudioRecord? = null
        try {
            val kwsCfg = KeywordSpotterConfig(
                featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = Config.KWS_ENCODER,
                        decoder = Config.KWS_DECODER,
                        joiner = Config.KWS_JOINER,
                    ),
                    tokens = Config.KWS_TOKENS,
                    modelType = "zipformer2",
                    numThreads = 1,
                    provider = "cpu",
                ),
                keywordsFile = Config.KWS_KEYWORDS,
                keywordsThreshold = 0.25f,
                keywordsScore = 1.5f,
            )
            spotter = KeywordSpotter(assetManager = ctx.assets, config = kwsCfg)
            kws = spotter.createStream()

            // 1600 samples is 100 ms at 16 kHz, which sets the time scale of the other counters:
            // 100 muted reads is about 10 s, and 6 ring entries is about 600 ms.
            val shorts = ShortArray(1600)
            val ring = ArrayDeque<FloatArray>()
            var lastFire = 0L
            var muted = 0
            var active = false
            // Running estimate of background RMS on a 0 to 1 scale, kept between 0.0008 and 0.02.
            var noise = 0.002f
            var activeUntil = 0L

            while (isRunning && gen == generation) {
                // The recorder is released, not just stopped, so the microphone is free while this
                // loop waits; the ring is cleared so stale audio is not fed later.
                if (MicArbiter.busy() || !hasMic()) {
                    try { rec?.stop() } catch (_: Exception) {}
                    try { rec?.release() } catch (_: Exception) {}
                    ring.clear()
                    rec = null
                    Thread.sleep(300)
                    active = false
                    continue
                }

                if (rec == null) {
                    rec = createRecord()
                    if (rec == null) { Thread.sleep(800); continue }
                    try {
                        rec.startRecording()
                        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                            try { rec.release() } catch (_: Exception) {}
                            rec = null
                            Thread.sleep(800)
                            continue
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "rec.startRecording failed", e)
                        try { rec?.release() } catch (_: Exception) {}
                        rec = null
                        Thread.sleep(800)
                        continue
                    }
                    // A fresh recorder starts a new audio stream, so decoder state from before the
                    // gap is discarded.
                    spotter.reset(kws)
                    ring.clear()
                    muted = 0
                    active = false
                }

                val n = try { rec.read(shorts, 0, shorts.size) }
                        catch (e: Exception) { -1 }
                // A zero or negative count, or an exception, makes the loop recycle the recorder
                // after 500 ms.
                if (n <= 0) {
                    try { rec.stop() } catch (_: Exception) {}
                    try { rec.release() } catch (_: Exception) {}
                    rec = null
                    Thread.sleep(500)
                    continue
                }

                // Detect a dead/silent stream (all-zero samples) so we recycle it
                // instead of feeding the model nothing forever.
                var sumSq = 0.0
                var live = false
                for (i in 0 until n) {
                    val s = shorts[i].toInt()
                    if (s != 0) live = true
                    sumSq += s.toDouble() * s
                }
                // Only consecutive all-zero reads count; a single nonzero sample resets the
                // counter.
                if (live) {
                    muted = 0
                } else if (++muted > 100) {  // ~10 s of zero samples
                    try { rec.stop() } catch (_: Exception) {}
                    rec.release(); rec = null
                    Thread.sleep(1500)
                    continue
                }
                // Scales samples to the range -1 to 1; for example, 16384 becomes 0.5.
                val f = FloatArray(n) { shorts[it] / 32768.0f }

                // Adaptive gate: speech onset -> feed it + the pre-speech ring to the decoder,
                // then let ~1.5 s of trailing silence flow through so the model can finish.
                val rms = sqrt(sumSq / n).toFloat() / 32768.0f
                val now = System.currentTimeMillis()
                // With noise at 0.002, the threshold is max(0.004, 0.0044) = 0.0044.
                val speechNow = rms > maxOf(0.004f, noise * 2.2f)
                // Each loud chunk pushes the end of the active window 1.5 s past the current time.
                if (speechNow) activeUntil = now + 1500L
                else if (!active) noise = (noise * 0.97f + rms * 0.03f).coerceIn(0.0008f, 0.02f)

                if (!active && speechNow) {
                    // Speech onset: feed buffered pre-speech frames so softly opened words fire.
                    for (prev in ring) kws.acceptWaveform(prev, SAMPLE_RATE)
                    ring.clear()
                    active = true
                } else if (active && now > activeUntil) {
                    spotter.reset(kws)
                    active = false
                }

                if (!active) {
                    ring.addLast(f)
                    // Keeps at most 6 chunks, about 600 ms of audio before the onset.
                    while (ring.size > 6) ring.removeFirst()
                } else {
                    kws.acceptWaveform(f, SAMPLE_RATE)
                    // Decodes every frame that is ready before reading the result.
                    while (spotter.isReady(kws)) spotter.decode(kws)
                    val kw = spotter.getResult(kws).keyword
                    if (kw.isNotEmpty()) {
                        // The stream is reset after any detection, even one that is suppressed, so
                        // the same keyword is not reported again from retained state.
                        spotter.reset(kws)
                        // A 4 s debounce; lastFire starts at 0, so the first detection always
                        // passes, and onWake runs on this loop thread with its exceptions caught.
                        if (now - lastFire > 4000L) {
                            Log.i(TAG, "Wake word detected: $kw")
                            try { onWake() } catch (e: Exception) { Log.w(TAG, "onWake failed", e) }
                            lastFire = now
                        }
                    }
                }
            }
        } catch (_: InterruptedException) {
            // stop() interrupts the thread to end the loop.
        } catch (e: Throwable) {
            // Any other failure, including a model that fails to load, ends the loop, and the
            // finally block still releases what was created.
            Log.e(TAG, "Wake word engine stopped", e)
        } finally {
            try { rec?.stop() } catch (_: Exception) {}
            try { rec?.release() } catch (_: Exception) {}
            try { kws?.release() } catch (_: Exception) {}
            try { spotter?.release() } catch (_: Exception) {}
            // Clearing the flag here lets start() launch a new thread after an error ends the
            // loop; a loop that a later start replaced leaves it alone.
            synchronized(this) { if (gen == generation) isRunning = false }
        }
    }
}
