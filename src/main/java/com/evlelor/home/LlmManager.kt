/*
 * Downloads an on-device model file into app storage, with resume and SHA-256 checking, and runs
 * prompts against it through one engine kept loaded between calls. The download runs on its own
 * thread and writes to a .part file, which verify renames into place once it checks out. Progress
 * and state reach every registered host as JSON built by status() and sent by push(). Engine and
 * conversation work is queued on one single-thread executor, and an idle timer on the main looper
 * closes the engine when it goes unused. init must run before anything that touches app.
 */
package com.evlelor.home

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** On-device Gemma (LiteRT-LM): model download + a warm inference engine shared by every registered host. */
object LlmManager {
  private const val TAG = "QvxLlm"
  private lateinit var app: Context
  private var inited = false

  /**
   * Keeps the application context rather than the caller's, and later calls are ignored.
   */
  @Synchronized fun init(ctx: Context) { if (inited) return; app = ctx.applicationContext; inited = true }

  private val main = Handler(Looper.getMainLooper())
  /**
   * Weak references keep a host from being held alive here; cleared entries are pruned on the next
   * register.
   */
  private val hosts = CopyOnWriteArrayList<WeakReference<JsHost>>()
  @Volatile private var downloading = false
  @Volatile private var cancelFlag = false
  @Volatile private var bytes = 0L
  @Volatile private var total = 0L
  @Volatile private var errMsg: String? = null
  @Volatile private var verifying = false

  /**
   * Drops cleared references and any earlier entry for this same host before adding it, so a host
   * registered twice receives each push once.
   */
  fun register(h: JsHost) { hosts.removeAll { it.get() == null || it.get() === h }; hosts.add(WeakReference(h)) }

  private fun dir() = File(app.filesDir, "models").also { it.mkdirs() }
  private fun modelFile() = File(dir(), Config.MODEL_FILE)
  private fun partFile() = File(dir(), "${Config.MODEL_FILE}.part")
  /**
   * A file shorter than MODEL_MIN_BYTES, such as a truncated one, counts as not installed.
   */
  private fun ready() = modelFile().exists() && modelFile().length() >= Config.MODEL_MIN_BYTES

  private fun supported(): Boolean { // needs at least ~5 GB of total RAM
    val mi = ActivityManager.MemoryInfo(); (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
    return mi.totalMem >= Config.MODEL_MIN_RAM
  }

  fun status(): String = JSONObject().apply {
    val r = ready()
    // Downloading outranks ready, which outranks error, so errMsg shows only when nothing is
    // running and no model is present.
    put("state", if (downloading) "downloading" else if (r) "ready" else if (errMsg != null) "error" else "none")
    // When idle without a model, the .part length shows how far a resumable download got.
    put("bytes", if (downloading) bytes else if (r) modelFile().length() else partFile().length())
    // A fixed default stands in as the denominator until fetch learns the real size.
    put("total", if (total > 0) total else 2_590_000_000L)
    put("size", if (r) modelFile().length() else 0L)
    put("supported", supported())
    // verifying overrides stale errors
    put("msg", when { verifying -> "Verifying…"; else -> errMsg.orEmpty() })
  }.toString()

  private fun push() {
    val json = JSONObject(status()).put("t", "dl").toString()
    // The existence check lets a page without the handler ignore the message; every live host gets
    // the same "dl" message.
    for (w in hosts) w.get()?.js("window.__qvxLlm&&window.__qvxLlm.on($json)")
  }

  @Synchronized fun startDownload() {
    // Calling this while a download runs or the model is installed only re-sends status.
    if (downloading || ready()) { push(); return }
    downloading = true; cancelFlag = false; errMsg = null; verifying = false
    Thread({ download() }, "qvx-model-dl").start(); push()
  }

  /**
   * Only sets a flag; the fetch loop checks it between reads, so the stop takes effect after the
   * current read returns.
   */
  fun cancelDownload() { cancelFlag = true }

  private fun download() {
    val part = partFile()
    try {
      if (!fetch(part)) {              // user cancel keeps .part for resume
        // The finally block still runs finish after this return, so status is reset and pushed a
        // second time.
        downloading = false; KeepAliveService.instance?.updateStatus(null); push()
        return
      }
      verify(part)
    } catch (e: Exception) {
      Log.w(TAG, "download", e)
      // The .part file is kept unless verify deleted it, so the next start resumes from it.
      errMsg = e.message ?: "Download failed — tap to resume"
    } finally {
      finish()
    }
  }

  /** Fetches into [part] (resuming if it exists). Returns false on user cancel. */
  private fun fetch(part: File): Boolean {
    // Resume offset; for example, 1000000 bytes on disk sends "Range: bytes=1000000-".
    var done = part.length()
    val conn = (URL(Config.MODEL_URL).openConnection() as HttpURLConnection).apply {
      connectTimeout = 20000; readTimeout = 30000; instanceFollowRedirects = true
      if (done > 0) setRequestProperty("Range", "bytes=$done-")
    }
    val code = conn.responseCode
    // A 416 means the requested range starts at or past the end, so the part is treated as
    // complete; setting total to its length lets verify's size check pass.
    if (code == 416) { conn.disconnect(); total = part.length(); return true } // already complete
    if (code != 200 && code != 206) { conn.disconnect(); throw RuntimeException("Server error $code") }
    // A 200 reply to a range request carries the whole file, so the partial is discarded and the
    // file is rewritten instead of appended.
    if (code == 200 && done > 0) { part.delete(); done = 0 }
    // For "Content-Range: bytes 1000-4999/5000" total is 5000; without that header it is the body
    // length plus the resumed offset.
    total = conn.getHeaderField("Content-Range")?.substringAfter('/')?.toLongOrNull()
      ?: (conn.contentLengthLong + done)
    bytes = done
    try { conn.inputStream.use { input ->
      FileOutputStream(part, done > 0).use { out ->
        val buf = ByteArray(262_144); var last = 0L; var lastNotified = -1
        while (!cancelFlag) {
          val n = input.read(buf); if (n < 0) break
          out.write(buf, 0, n); bytes += n
          val now = System.currentTimeMillis()
          // UI pushes are throttled to at most one per 500 ms.
          if (now - last > 500) { last = now; push()
            // mirror progress to the notification every 2%
            val p = if (total > 0) (bytes * 100 / total).toInt() else 0
            if (p != lastNotified && p % 2 == 0) { lastNotified = p; KeepAliveService.instance?.updateStatus("মডেল ডাউনলোড হচ্ছে… $p%") }
          }
        }
      }
    } } finally { conn.disconnect() } // also when a read times out
    // Returns false whenever cancel was set, even if the stream had already ended.
    return !cancelFlag
  }

  private fun verify(part: File) {
    // A short file means the stream ended early, so the .part is kept for a later resume.
    if (total > 0 && part.length() < total) throw RuntimeException("Connection lost — tap to resume")
    verifying = true; push()
    val md = MessageDigest.getInstance("SHA-256")
    part.inputStream().use { input ->
      val buf = ByteArray(1 shl 20)
      while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
    }
    val hash = md.digest().joinToString("") { "%02x".format(it) }
    verifying = false
    // On a mismatch the part is deleted, so the next attempt starts from zero instead of resuming
    // bad data.
    if (!hash.equals(Config.MODEL_SHA256, true)) { part.delete(); throw RuntimeException("File check failed — download again") }
    // The old model is removed first so the rename does not land on an existing file.
    modelFile().delete()
    if (!part.renameTo(modelFile())) throw RuntimeException("Could not save model")
  }

  private fun finish() { downloading = false; verifying = false; KeepAliveService.instance?.updateStatus(null); push() }

  fun deleteModel() {
    cancelFlag = true
    // Setting cancelFlag first stops a running fetch; the executor then closes the engine after
    // any queued ask and before the files go.
    infer.execute { closeEngine(); modelFile().delete(); partFile().delete(); errMsg = null; bytes = 0; total = 0; push() }
  }

  // ---- inference: one warm engine, serialized on a single thread (never the UI thread) ----
  private val infer: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Read and written only on the infer thread.
   */
  private var engine: Engine? = null
  private var conv: Conversation? = null
  /**
   * Posted on main by touch, then handed to infer so the close is serialized with asks.
   */
  private val idle = Runnable { infer.execute { closeEngine() } }

  /**
   * Each close has its own try, so a failing conversation close still lets the engine close.
   */
  private fun closeEngine() { try { conv?.close() } catch (_: Exception) {}; try { engine?.close() } catch (_: Exception) {}; conv = null; engine = null }

  private fun ensureEngine(): Engine {
    // Created lazily, so the first call after an idle close pays the load cost.
    engine?.let { return it }
    if (!ready()) throw IllegalStateException("Offline model is not installed")
    val e = Engine(EngineConfig(modelFile().path, Backend.CPU(), null, null, null, null, app.cacheDir.path))
    e.initialize(); engine = e; return e
  }

  /**
   * Closes the engine after [Config.LLM_IDLE_MS] (4 minutes) with no inference. Each call restarts
   * that wait.
   */
  private fun touch() { main.removeCallbacks(idle); main.postDelayed(idle, Config.LLM_IDLE_MS) }

  /**
   * Loads the engine ahead of the first ask; a failure is only logged, and ask tries again.
   */
  fun warmup() { infer.execute { try { ensureEngine(); touch() } catch (t: Throwable) { Log.w(TAG, "warmup", t) } } }

  /**
   * The next ask then builds a fresh conversation with its own sys.
   */
  fun resetConversation() { infer.execute { try { conv?.close() } catch (_: Exception) {}; conv = null } }

  /** Builds a conversation with thinking OFF, so no time is spent reasoning before the answer.
   *  If this LiteRT-LM build rejects the thinking config, falls back to a
   *  system-prompt-only config rather than crash. */
  private fun newConversation(e: Engine, sys: String): Conversation = try {
    e.createConversation(
      ConversationConfig(
        systemInstruction = Contents.of(sys),
        thinkingConfig = ThinkingConfig(enableThinking = false),
      ),
    )
  } catch (t: Throwable) {
    e.createConversation(
      ConversationConfig(
        systemInstruction = Contents.of(sys),
      ),
    )
  }

  /** One inference → result pushed back to [host] via window.__qvxLlm.on. */
  fun ask(host: JsHost, id: String, sys: String, user: String, reset: Boolean) {
    infer.execute {
      try {
        val e = ensureEngine()
        // The conversation persists across asks so history carries over; sys is applied only when
        // one is created, so with reset false a new sys is ignored.
        if (reset || conv == null) {
          try { conv?.close() } catch (_: Exception) {}
          conv = newConversation(e, sys)
        }
        val out = conv!!.sendMessage(user).toString()
        reply(host, id, true, out, null)
      } catch (t: Throwable) {
        Log.w(TAG, "ask", t)
        // After a failure the conversation is dropped so the next ask starts fresh; the engine
        // stays loaded.
        try { conv?.close() } catch (_: Exception) {}; conv = null
        reply(host, id, false, null, t.message ?: t.javaClass.simpleName)
      } finally {
        // Restarts the idle timer after success and failure alike.
        touch()
      }
    }
  }

  private fun reply(host: JsHost, id: String, ok: Boolean, text: String?, err: String?) {
    // The id is echoed so the page can match the reply to its request, and "t" set to "res" tells
    // it apart from "dl" status.
    val obj = JSONObject().put("t", "res").put("id", id).put("ok", ok)
    text?.let { obj.put("text", it) }; err?.let { obj.put("err", it) }
    // Sent only to the asking host, unlike push.
    host.js("window.__qvxLlm&&window.__qvxLlm.on($obj)")
  }
}
