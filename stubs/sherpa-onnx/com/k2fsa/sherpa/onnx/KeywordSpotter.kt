/*
 * Stand-in for sherpa-onnx's keyword spotter (com.k2fsa.sherpa.onnx), which no registry here serves.
 * Only the members WakeWordEngine calls. A keyword model can't be rebuilt: the spotter takes the
 * audio in frames like the real one and reports no keyword.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val modelType: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val keywordsFile: String = "",
    val keywordsThreshold: Float = 0.25f,
    val keywordsScore: Float = 1.5f,
)

class KeywordSpotterResult(val keyword: String)

/** Audio waiting to be decoded, counted in samples. */
class OnlineStream {
    internal var pending = 0
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { pending += samples.size }
    fun release() { pending = 0 }
}

class KeywordSpotter(val assetManager: AssetManager? = null, val config: KeywordSpotterConfig) {
    /** One decoder frame: 10 ms of audio. */
    private val frame = config.featConfig.sampleRate / 100

    fun createStream(): OnlineStream = OnlineStream()
    fun reset(stream: OnlineStream) { stream.pending = 0 }
    fun isReady(stream: OnlineStream): Boolean = stream.pending >= frame
    fun decode(stream: OnlineStream) { stream.pending -= frame }
    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult("")
    fun release() {}
}
