package com.evlelor.home

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/**
 * Speaks streamed text chunk by chunk through TextToSpeech with QUEUE_ADD. Counters and focus
 * state are changed only on the main thread through mainHandler.
 */
class StreamingTtsPipeline(
    private val context: Context,
    private val language: Locale = Locale.forLanguageTag("bn-BD"),
    private val onPlaybackStarted: (() -> Unit)? = null,
    private val onPlaybackFinished: (() -> Unit)? = null,
    private val onReady: (() -> Unit)? = null
) {
    private val TAG = "StreamingTtsPipeline"
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var utteranceCounter = 0
    private var activeUtterances = 0
    private var playbackStarted = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Uses tighter limits than the buffer defaults: clause splits from 20 characters and a hard
     * cut at 140.
     */
    private val sentenceBuffer = SmartSentenceBuffer(
        minChunkLength = 10,
        maxChunkLength = 140,
        onSentenceReady = { sentence ->
            speakSentence(sentence)
        }
    )

    init {
        initTts()
    }

    private fun initTts() {
        tts = TextToSpeech(context.applicationContext) { status ->
            mainHandler.post {
                if (status == TextToSpeech.SUCCESS) {
                    isTtsReady = true
                    tts?.language = language
                    tts?.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())

                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {
                            mainHandler.post {
                                // Fires once, when the first utterance after silence begins,
                                // however many are queued behind it.
                                if (!playbackStarted) {
                                    playbackStarted = true
                                    onPlaybackStarted?.invoke()
                                }
                            }
                        }

                        // Done, error and stop all decrement the same counter.
                        override fun onDone(utteranceId: String?) {
                            handleUtteranceDone()
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            handleUtteranceDone()
                        }
                        
                        override fun onStop(utteranceId: String?, interrupted: Boolean) {
                            handleUtteranceDone()
                        }
                    })
                    Log.d(TAG, "TTS Engine Initialized Successfully")
                    onReady?.invoke()
                } else {
                    Log.e(TAG, "Failed to initialize TTS Engine")
                }
            }
        }
    }

    /**
     * Pushes a new sequence chunk (token or partial word) directly into the streaming pipeline.
     */
    fun onTokenReceived(token: String) {
        sentenceBuffer.append(token)
    }

    /**
     * Invoked on Stream completion to speak any trailing buffered text.
     */
    fun onStreamComplete() {
        sentenceBuffer.flush()
    }

    private fun speakSentence(sentence: String) {
        mainHandler.post {
            // Chunks that arrive before the engine is ready are dropped, not held back.
            if (!isTtsReady || tts == null) return@post

            // Focus is requested for every chunk, replacing the stored request object.
            requestFocus()
            val utteranceId = "stream_utt_${++utteranceCounter}"
            activeUtterances++

            val result = tts?.speak(
                sentence,
                TextToSpeech.QUEUE_ADD,
                null,
                utteranceId
            )

            // A failed queue undoes its increment, and focus is released if nothing else is
            // pending. onPlaybackFinished is not called in this case.
            if (result != TextToSpeech.SUCCESS) {
                Log.w(TAG, "Failed to queue sentence for TTS: $sentence")
                activeUtterances--
                if (activeUtterances <= 0) {
                    abandonFocus()
                }
            }
        }
    }

    private fun handleUtteranceDone() {
        mainHandler.post {
            // Clamped at zero because stop() resets the count while onStop callbacks can still
            // arrive. Those callbacks then also trigger onPlaybackFinished.
            activeUtterances--
            if (activeUtterances <= 0) {
                activeUtterances = 0
                playbackStarted = false
                abandonFocus()
                onPlaybackFinished?.invoke()
            }
        }
    }

    private fun requestFocus() {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Transient focus with ducking lets other audio lower its volume instead of stopping.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            am.requestAudioFocus(focusRequest!!)
        } catch (e: Exception) {
            Log.w(TAG, "Audio focus request error", e)
        }
    }

    private fun abandonFocus() {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (focusRequest != null) {
                am.abandonAudioFocusRequest(focusRequest!!)
            }
        } catch (_: Exception) {}
        // Cleared even if abandoning threw.
        focusRequest = null
    }

    fun stop() {
        mainHandler.post {
            sentenceBuffer.clear()
            activeUtterances = 0
            try {
                tts?.let {
                    if (it.isSpeaking) it.stop()
                }
            } catch (_: Exception) {}
            abandonFocus()
        }
    }

    fun shutdown() {
        // stop() only posts its work. When called on the main thread, the shutdown below and the
        // null assignment happen first.
        stop()
        try {
            tts?.shutdown()
        } catch (_: Exception) {}
        tts = null
    }
}
