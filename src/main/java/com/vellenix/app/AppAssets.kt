package com.vellenix.app

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Serves the bundled Bawab app from APK assets at /app/ on the hub origin.
 * Requests outside /app/ are not handled here and fall through to the network.
 */
class AppAssets(private val context: Context, hub: Uri) {

    /**
     * Hub host and port are read once. Uri.getPort() gives -1 when the hub has no explicit port,
     * so isApp then accepts only URLs that also omit the port.
     */
    private val host = hub.host
    private val port = hub.port

    /** Returns a response to serve, or null to fall through to the network. */
    fun serve(url: Uri, method: String): WebResourceResponse? {
        if (!isApp(url, host, port)) return null
        // App paths with other methods get a 405 here rather than falling through to the network.
        if (method != "GET" && method != "HEAD") return error(405, "Method Not Allowed")
        val name = fileName(url.path.orEmpty()) ?: return error(404, "Not Found")
        // A missing or unlisted extension yields "" or an unknown key, so only the types in TYPES
        // are ever served.
        val mime = TYPES[name.substringAfterLast('.', "")] ?: return error(404, "Not Found")
        return try {
            // A name that passes the checks but has no asset makes open() throw, which becomes a
            // 404.
            WebResourceResponse(mime, "utf-8", 200, "OK", HEADERS, context.assets.open("app/$name"))
        } catch (e: IOException) {
            error(404, "Not Found")
        }
    }

    /**
     * Error responses carry the same security headers as real files, with an empty body.
     */
    private fun error(code: Int, reason: String) =
        WebResourceResponse("text/plain", "utf-8", code, reason, HEADERS, ByteArrayInputStream(ByteArray(0)))

    companion object {
        // The first character must be a letter or digit, so there are no leading dots. Length is 1
        // to 64, and "/" and "%" are excluded, so subpaths and encoded forms never match.
        private val NAME = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$")

        const val CSP =
            "default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data:; " +
            "connect-src 'self'; manifest-src 'self'; worker-src 'self'; object-src 'none'; " +
            "base-uri 'none'; form-action 'none'; frame-ancestors 'none'"

        private val HEADERS = mapOf(
            "Content-Security-Policy" to CSP,
            "X-Content-Type-Options" to "nosniff",
            "Cache-Control" to "no-store",
        )

        private val TYPES = mapOf(
            "html" to "text/html",
            "js" to "text/javascript",
            "css" to "text/css",
            "svg" to "image/svg+xml",
            "webmanifest" to "application/manifest+json",
        )

        /** The app's own secure context: https on the hub host, under /app/. */
        fun isApp(url: Uri, host: String?, port: Int): Boolean =
            url.scheme == "https" && host != null && url.host == host && url.port == port &&
                url.path.orEmpty().startsWith("/app/")

        /** Maps an /app/ url path to an asset path under app/, or null if invalid.
         *  The bare directory serves index.html. A bare-name whitelist rejects
         *  traversal, encoded traversal, and subpaths, so nothing outside app/
         *  can be read. */
        fun fileName(path: String): String? {
            if (!path.startsWith("/app/")) return null
            val rest = path.removePrefix("/app/")
            // "/app/" itself maps to index.html.
            if (rest.isEmpty()) return "index.html"
            // Interior dots pass the regex, so any name containing ".." (e.g. "a..js") is rejected
            // separately.
            return if (NAME.matches(rest) && ".." !in rest) rest else null
        }
    }
}
