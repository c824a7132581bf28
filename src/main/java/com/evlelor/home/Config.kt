/*
 * Holds compile-time constants shared across the app: page URLs built on one asset-loader origin,
 * theme colors as packed ARGB ints, and file names, download checks and size thresholds for the
 * local models.
 */
package com.evlelor.home

/**
 * App-wide constants. The bundled pages are served from
 * https://appassets.androidplatform.net.
 */
object Config {
    /** Asset-loader host. */
    const val ASSET_HOST = "appassets.androidplatform.net"
    const val ORIGIN = "https://$ASSET_HOST"
    const val HOME_URL = "$ORIGIN/assets/home.html"
    /** The assistant voice popup page. */
    const val POPUP_URL = "$ORIGIN/assets/assistant-popup.html"
    /**
     * BASE ends in a slash so relative asset names can be appended directly.
     */
    const val BASE = "$ORIGIN/assets/"
    const val DEVICE_PORT = 8080

    // Background and card colors (dark / light).
    const val BG_DARK = 0xFF121212.toInt()
    const val BG_LIGHT = 0xFFF3F4F7.toInt()
    const val CARD_DARK = 0xFF1E1E1E.toInt()
    /**
     * toInt() is needed because the 0xFFFFFFFF literal is a Long outside Int range; the Int keeps
     * the same bits.
     */
    const val CARD_LIGHT = 0xFFFFFFFF.toInt()
    const val FULLSCREEN_HIDE_BARS = false

    /** LLM idle timeout: 4 minutes. */
    const val LLM_IDLE_MS = 4 * 60 * 1000L

    /** Generative model file name. */
    const val MODEL_FILE = "gemma-4-E2B-it.litertlm"
    /** Download location and expected SHA-256 of the model file. */
    const val MODEL_URL =
        "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm"
    const val MODEL_SHA256 =
        "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c"
    /**
     * Minimum size of the model file, in bytes: just under the model size, so shorter files count
     * as not installed.
     */
    const val MODEL_MIN_BYTES = 2_400_000_000L
    /** Minimum device RAM, in bytes. */
    const val MODEL_MIN_RAM = 5_000_000_000L
    /** Keyword-spotting model files. */
    const val KWS_DIR = "kws"
    /**
     * The KWS paths include KWS_DIR and are relative to the assets folder, so KWS_TOKENS is
     * kws/tokens.txt.
     */
    const val KWS_ENCODER = "$KWS_DIR/encoder-epoch-13-avg-2-chunk-8-left-64.int8.onnx"
    const val KWS_DECODER = "$KWS_DIR/decoder-epoch-13-avg-2-chunk-8-left-64.onnx"
    const val KWS_JOINER = "$KWS_DIR/joiner-epoch-13-avg-2-chunk-8-left-64.int8.onnx"
    const val KWS_TOKENS = "$KWS_DIR/tokens.txt"
    const val KWS_KEYWORDS = "$KWS_DIR/keywords.txt"

    /** Page loaded in the headless WebView. */
    const val HEADLESS_URL = "$ORIGIN/assets/headless.html"
}
