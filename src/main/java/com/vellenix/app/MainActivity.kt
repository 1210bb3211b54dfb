/*
 * Shows the hub page in one full-screen WebView whose requests all pass through AppAssets first,
 * and ties the Bridge to that WebView before anything loads. The Bridge calls back into the
 * activity: canBiometric and biometric answer the page's biometric requests, and the back key
 * becomes a round trip in which onBackPressed only tells the page and backResult acts on its
 * reply.
 */
package com.vellenix.app

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The app's start: the hub page in a WebView, whose /app/ requests are served from the bundled
 * assets, with the native [Bridge] attached.
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var bridge: Bridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hub = Uri.parse(BuildConfig.HUB)
        val assets = AppAssets(this, hub)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.INSPECT)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // A null from serve lets the WebView load the request itself; the tests expect that
            // for other hosts and for paths outside /app/.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                assets.serve(request.url, request.method)
        }
        setContentView(web)
        bridge = Bridge(this, web, hub)
        // Attached before loadUrl, so whatever attach registers is already in place for the hub
        // page's first load.
        bridge.attach()
        web.loadUrl(BuildConfig.HUB + "/app/")
    }

    /**
     * False when getSystemService gives null, since null never equals BIOMETRIC_SUCCESS.
     */
    fun canBiometric(): Boolean =
        getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** Shows the system's biometric prompt; [cb] gets true on success, false once it ends otherwise. */
    fun biometric(title: String, cb: (Boolean) -> Unit) {
        BiometricPrompt.Builder(this)
            .setTitle(title)
            .setNegativeButton("Cancel", mainExecutor) { _, _ -> cb(false) }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = cb(true)
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = cb(false)
            })
    }

    /** The back key is offered to the page first; its answer arrives in [backResult]. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        bridge.event("back")
    }

    fun backResult(handled: Boolean) {
        if (handled) return
        // An unhandled back steps back in the WebView's history and leaves the activity only when
        // there is none.
        if (web.canGoBack()) web.goBack() else finish()
    }
}
