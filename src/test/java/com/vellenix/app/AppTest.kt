/*
 * Robolectric tests of the launch path: the launcher intent must open MainActivity with the
 * expected window background, load the hub's /app/ page with JavaScript on, and have its
 * WebViewClient serve the bundled files. Requests are fed straight to shouldInterceptRequest, so
 * the checks cover what AppAssets answers rather than any network load.
 */
package com.vellenix.app

import android.net.Uri
import android.util.TypedValue
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.ViewGroup
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Starts the activity from the same intent the launcher would use, checks its theme, and
     * returns the WebView, which MainActivity sets as the sole content view.
     */
    private fun launch(): WebView {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val background = TypedValue()
        act.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(R.color.bg, background.resourceId)
        return act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    /**
     * A minimal request in which only the URL and method vary; MainActivity passes nothing else
     * from it to serve.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherOpensHubInWebView() {
        val web = launch()
        assertEquals("https://portal.example/app/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }

    @Test
    fun webViewServesBundledApp() {
        val web = launch()
        val client = shadowOf(web).webViewClient
        fun serve(url: String, method: String = "GET") = client.shouldInterceptRequest(web, request(url, method))

        val page = serve("https://portal.example/app/")!!
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertArrayEquals(File("src/main/assets/app/index.html").readBytes(), page.data.readBytes())
        assertEquals(AppAssets.CSP, page.responseHeaders["Content-Security-Policy"])

        // A missing file, a name with an .exe extension and a percent-encoded parent path must
        // each give 404 rather than a file.
        for (bad in listOf("missing.js", "index.exe", "..%2Fsecret.js"))
            assertEquals(bad, 404, serve("https://portal.example/app/$bad")!!.statusCode)
        assertEquals(405, serve("https://portal.example/app/", "POST")!!.statusCode)
        // Null means the request is not intercepted: another host, or a path outside /app/, goes
        // to the network as usual.
        assertNull(serve("https://other.example/app/"))
        assertNull(serve("https://portal.example/api/"))
    }
}
