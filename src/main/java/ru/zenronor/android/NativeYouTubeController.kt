/*
 * Drives a player page hosted in a WebView and mirrors the status it reports as Compose state.
 * bind() attaches the view and loads the HTML. Commands go out through evaluateJavascript and call
 * page functions only if the page has defined them. The page reports back through status() as
 * JSON. loaded() replays the last snapshot and volume. stop() tears the view down, and no further
 * commands or status updates apply until bind() runs again.
 */
package ru.zenronor.android

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class NativeYouTubeController {
  private var web: WebView? = null
  /**
   * The last applied snapshot and its position are kept so loaded() can resend them.
   */
  private var snapshot: WatchSnapshot? = null
  private var position = 0.0
  private var html = ""

  /**
   * Set by stop() and cleared by bind(). While it is set, apply, reload and queued status updates
   * do nothing.
   */
  private var closed = false

  var ready by mutableStateOf(false)
    private set

  var duration by mutableDoubleStateOf(0.0)
    private set

  var blocked by mutableStateOf(false)
    private set

  var ended by mutableStateOf(false)
    private set

  var error by mutableStateOf("")
    private set

  var volume by mutableFloatStateOf(70f)
    private set

  fun bind(view: WebView, source: String) {
    closed = false
    web = view
    html = source
    reload()
  }

  fun apply(value: WatchSnapshot, current: Double, force: Boolean = false) {
    if (closed) return
    if (!value.valid || value.videoId.isEmpty()) return
    // An identical snapshot is skipped unless forced, so a changed position alone does not resend
    // it.
    if (!force && value == snapshot) return

    snapshot = value
    position = current
    val command = obj(
      "videoId" to value.videoId,
      "position" to current,
      "playing" to value.playing,
      "revision" to value.revision
    )
    web?.evaluateJavascript("window.watchApply&&window.watchApply($command)", null)
  }

  fun volume(value: Float) {
    // Clamped before it is sent. For example, 150 becomes 100 and -5 becomes 0.
    volume = value.coerceIn(0f, 100f)
    web?.evaluateJavascript("window.watchVolume&&window.watchVolume($volume)", null)
  }

  fun enable() {
    web?.evaluateJavascript("window.watchEnable&&window.watchEnable()", null)
  }

  fun reload() {
    if (closed) return
    ready = false
    duration = 0.0
    error = ""
    blocked = false
    ended = false
    // Status from the previous page is cleared before the new page reports.
    web?.loadDataWithBaseURL("https://ru.zenronor.android/", html, "text/html", "UTF-8", null)
  }

  fun loaded() {
    snapshot?.let { apply(it, position, true) }
    volume(volume)
  }

  @JavascriptInterface
  fun status(json: String) {
    // Oversized messages are dropped before they are parsed.
    if (json.length > 4096) return
    // JavascriptInterface methods run off the main thread. Posting to the view moves the state
    // writes onto its UI thread.
    web?.post {
      if (closed) return@post
      val message = runCatching { wireJson.parseToJsonElement(json).jsonObject }.getOrNull() ?: return@post
      ready = message["ready"]?.jsonPrimitive?.booleanOrNull == true
      // Non-finite values such as NaN become 0. Finite values are clamped to the range 0 to
      // 604800.
      duration = message["duration"]?.jsonPrimitive?.doubleOrNull
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0, 604_800.0)
        ?: 0.0
      blocked = message["blocked"]?.jsonPrimitive?.booleanOrNull == true
      // Playback counts as ended only when the player is ready and playerState equals 0.
      ended = ready && message["playerState"]?.jsonPrimitive?.intOrNull == 0
      error = (message["error"]?.jsonPrimitive?.contentOrNull ?: "").take(500)
    }
  }

  fun stop() {
    closed = true
    web?.run {
      stopLoading()
      // After this, the page can no longer call status().
      removeJavascriptInterface("ZenronorWatch")
      loadUrl("about:blank")
      destroy()
    }
    web = null
  }
}
