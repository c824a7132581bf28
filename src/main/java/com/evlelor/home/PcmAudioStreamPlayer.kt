/*
 * Plays a stream of raw PCM byte chunks through an AudioTrack. writeChunk queues each chunk and
 * starts playback if it is not running; a single background thread then drains the queue into the
 * track, sleeping 10 ms whenever it is empty. start and stop share the isPlaying flag, queue,
 * track and executor, and both are synchronized. After stop, the next writeChunk builds a new
 * track and a new thread.
 */
package com.evlelor.home

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class PcmAudioStreamPlayer(
    private val sampleRate: Int = 24000,
    private val channelConfig: Int = AudioFormat.CHANNEL_OUT_MONO,
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
) {
    private var audioTrack: AudioTrack? = null
    /**
     * Size in bytes for this format; start asks for four times this as the track buffer.
     */
    private val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
    private val queue = ConcurrentLinkedQueue<ByteArray>()
    private val isPlaying = AtomicBoolean(false)
    private var playbackExecutor: ExecutorService? = null

    @Synchronized fun start() {
        // getAndSet makes a repeat start while already playing do nothing.
        if (!isPlaying.getAndSet(true)) {
            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig)
                        .setEncoding(audioFormat)
                        .build()
                )
                .setBufferSizeInBytes(minBufferSize * 4)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            audioTrack?.play()

            playbackExecutor = Executors.newSingleThreadExecutor()
            playbackExecutor?.execute {
                while (isPlaying.get()) {
                    val chunk = queue.poll()
                    if (chunk != null) {
                        // In stream mode this write blocks until the chunk fits in the track
                        // buffer, so the loop keeps pace with playback.
                        audioTrack?.write(chunk, 0, chunk.size)
                    } else {
                        try {
                            Thread.sleep(10)
                        } catch (e: InterruptedException) {
                            // shutdownNow in stop interrupts this sleep, which ends the thread.
                            break
                        }
                    }
                }
            }
        }
    }

    fun writeChunk(pcmData: ByteArray) {
        queue.add(pcmData)
        if (!isPlaying.get()) {
            start()
        }
    }

    /** Holds the lock that start takes, so a chunk written meanwhile starts a track after it. */
    @Synchronized fun stop() {
        isPlaying.set(false)
        // Unplayed chunks are dropped, so a later start does not replay stale audio.
        queue.clear()
        playbackExecutor?.shutdownNow()
        playbackExecutor = null

        try {
            audioTrack?.stop()
            audioTrack?.release()
        } catch (e: Exception) {
            // ignore
        }
        audioTrack = null
    }
}
