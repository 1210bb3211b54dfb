package com.vellenix.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The native bridge for the hub page. Page -> app messages arrive on the
 * allowlisted `BawabApp` channel; each is serviced only when it comes from
 * the main frame on the hub [origin].
 *
 * Worker threads post their reply back through the main handler.
 */
class Bridge(
    private val act: MainActivity,
    private val web: WebView,
    hub: Uri,
) {
    // Origin the bridge is bound to (hub host:port). Each message's `source`
    // is compared to this, so a message from another origin is never trusted.
    private val origin =
        "https://" + hub.host + (if (hub.port > 0) ":${hub.port}" else "")

    // Reply handle for answering the hub; re-captured from the latest trusted message.
    private var reply: JavaScriptReplyProxy? = null

    /**
     * Replies from worker threads and callbacks are posted through this handler so that
     * postMessage runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Wires the bridge; no-op if the WebView doesn't support the feature. */
    fun attach() {
        // Without this feature, the page never gets a BawabApp object and no messages arrive.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        // The allowed-origin set already limits injection to the hub. The listener below re-checks
        // the source and also requires the main frame.
        WebViewCompat.addWebMessageListener(
            web, "BawabApp", setOf(origin)
        ) { _, message, source, isMainFrame, replyProxy ->
            // Reject messages from subframes or from anything but the hub's origin.
            if (!isMainFrame || source.toString() != origin) return@addWebMessageListener
            // This is set before parsing, so even a malformed message from the trusted frame
            // becomes the reply target.
            reply = replyProxy
            val raw = message.data ?: return@addWebMessageListener
            // Non-JSON messages are dropped without any answer.
            val msg = runCatching { JSONObject(raw) }.getOrElse { return@addWebMessageListener }
            // A missing id becomes 0. Answers echo the id so the page can match each reply to its
            // request.
            val id = msg.optInt("id", 0)
            // Unknown or missing types get no answer.
            when (msg.optString("t")) {
                "hello" -> answer(id, JSONObject().put("ok", true)
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("push", false)
                    .put("bio", act.canBiometric()))
                "push" -> fail(id, "Notifications aren't set up in this build.")
                "update-check" -> thread {
                    try {
                        // This runs on a worker thread. A null result means no update is
                        // available.
                        val u = Updater.check()
                        answer(id, JSONObject().put("ok", true)
                            .put("available", u != null)
                            .apply { if (u != null) put("version", u.version) })
                    } catch (e: Exception) {
                        // Every failure is reported to the page, and a null exception message
                        // falls back to "network error".
                        fail(id, "Couldn't check for updates: ${e.message ?: "network error"}")
                    }
                }
                "update-install" -> thread {
                    try {
                        // Each Result gets a distinct reply shape. ALLOW tells the page the
                        // install permission is still needed.
                        when (Updater.update(act)) {
                            Updater.Result.ALLOW -> answer(id, JSONObject().put("ok", false)
                                .put("allow", true)
                                .put("error", "Allow Bawab to install updates, then tap Update again."))
                            Updater.Result.UP_TO_DATE -> answer(id, JSONObject().put("ok", true)
                                .put("upToDate", true))
                            Updater.Result.STARTED -> answer(id, JSONObject().put("ok", true))
                        }
                    } catch (e: Exception) {
                        fail(id, "Couldn't update: ${e.message ?: "network error"}")
                    }
                }
                "bio" -> act.biometric("Confirm it's you") { ok ->
                    answer(id, JSONObject().put("ok", ok))
                }
                // The hub's reply to a back request; `handled` is passed on to the activity.
                "back-result" -> main.post { act.backResult(msg.optBoolean("handled", false)) }
            }
        }
    }

    // Push token lookup; not wired to any message, since "push" is disabled in this build.
    private fun pushToken(id: Int, granted: Boolean) {
        if (!granted) {
            fail(id, "Notifications are off for Bawab. Turn them on in Android's settings.")
            return
        }
        // The token arrives asynchronously. A failed or null result is reported as a failure.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                answer(id, JSONObject().put("ok", true).put("token", task.result))
            } else {
                fail(id, "Couldn't reach Google's notification service. Try again later.")
            }
        }
    }

    /** Posts an unsolicited event to the hub page (no-op before the bridge is live). */
    fun event(t: String) = post(JSONObject().put("t", t))

    private fun post(obj: JSONObject) {
        // reply is read when the post runs. Until a trusted message has arrived it is null, and
        // the message is silently dropped.
        main.post { reply?.postMessage(obj.toString()) }
    }

    /**
     * The id is added to obj itself. Events sent through post carry no id.
     */
    private fun answer(id: Int, obj: JSONObject) = post(obj.put("id", id))

    private fun fail(id: Int, error: String) =
        answer(id, JSONObject().put("ok", false).put("error", error))
}
