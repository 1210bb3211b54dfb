/*
 * Lets tests play the page side of the WebView's message channel. The shadows turn listener
 * registration into storing the listener, name and origins in static fields. Page launches
 * MainActivity, calls that stored listener as if the page had posted, and, as the reply proxy,
 * collects each answer as JSON.
 */
package com.vellenix.app

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Test stand-ins for the WebView's page side (Chromium's message channel), which doesn't run here.

@Implements(WebViewFeature::class)
class ShadowFeature {
    companion object {
        /**
         * Every feature is reported as supported, so any feature check made before registering the
         * listener passes.
         */
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = true
    }
}

@Implements(WebViewCompat::class)
class ShadowCompat {
    companion object {
        var listener: WebViewCompat.WebMessageListener? = null
        var name = ""
        var origins = setOf<String>()

        @JvmStatic @Implementation
        fun addWebMessageListener(web: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            this.name = name
            this.origins = origins
            this.listener = listener
        }
    }
}

/** The hub page of a launched app: sends messages as Chromium hands them over, records the answers. */
class Page : JavaScriptReplyProxy() {
    /**
     * Runs before act is built, so the listener that send uses belongs to this activity and never
     * to one left by an earlier test.
     */
    init { ShadowCompat.listener = null }
    val act: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val got = mutableListOf<JSONObject>()

    override fun postMessage(message: String) { got += JSONObject(message) }
    /**
     * Binary replies are dropped; only text answers reach got.
     */
    override fun postMessage(message: ByteArray) = Unit

    fun send(msg: String, origin: String = "https://portal.example", mainFrame: Boolean = true) =
        ShadowCompat.listener!!.onPostMessage(web, WebMessageCompat(msg), Uri.parse(origin), mainFrame, this)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next message to the page; worker threads post it through the main looper. */
    fun next(): JSONObject {
        // Fails after 30 seconds without an answer. Between polls it idles the main looper and
        // sleeps 10 ms, so answers that worker threads post can arrive.
        val end = System.currentTimeMillis() + 30_000
        while (got.isEmpty()) {
            idle()
            assertTrue("no answer", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
        return got.removeAt(0)
    }
}
