package com.vellenix.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * In-app updates: fetch the published APK, check its size and SHA-256 against the update's
 * description (`/dl/android.json`), and hand it to PackageInstaller.
 */
object Updater {

    /**
     * 200 MiB, 209,715,200 bytes.
     */
    private const val MAX_APK = 200L * 1024 * 1024

    data class Info(val versionCode: Long, val version: String, val size: Long, val sha256: String)
    enum class Result { STARTED, UP_TO_DATE, ALLOW }

    // Accepted forms of the description's fields: a short version string and a bare lowercase
    // 64-hex sha256.
    private val VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z.+-]{0,31}$")
    private val HEX = Regex("^[0-9a-f]{64}$")

    fun parse(json: String): Info {
        val o = JSONObject(json)
        val info = Info(o.getLong("versionCode"), o.getString("version"), o.getLong("size"), o.getString("sha256"))
        // Missing or mistyped fields throw from JSONObject first. Bad values throw
        // IllegalArgumentException here.
        require(info.versionCode > 0 && VERSION.matches(info.version)
            && info.size in 1..MAX_APK && HEX.matches(info.sha256)) {
            "the update's description is malformed"
        }
        return info
    }

    fun newer(info: Info, own: Long) = info.versionCode > own

    fun check(): Info? =
        parse(String(get("android.json", 64 * 1024), Charsets.UTF_8)).takeIf { newer(it, BuildConfig.VERSION_CODE.toLong()) }

    // One run at a time, as each one writes and deletes the same cache file.
    @Synchronized
    fun update(ctx: Context): Result {
        // Installing needs the "install unknown apps" grant. Send the user to grant it rather than
        // failing opaquely.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // Nothing is downloaded. The caller calls again once the grant is given.
            return Result.ALLOW
        }
        val info = check() ?: return Result.UP_TO_DATE
        val apk = File(ctx.cacheDir, "update.apk")
        try {
            download(info, apk)
            // `install` copies the bytes into the session before committing, so deleting the cache
            // file afterwards doesn't affect the install.
            install(ctx, apk)
        } finally {
            // Don't leave the downloaded APK behind.
            apk.delete()
        }
        return Result.STARTED
    }

    // True if `file` is byte-for-byte the update `info` describes. Length first, then the hash of
    // the whole file.
    fun matches(info: Info, file: File): Boolean {
        if (file.length() != info.size) return false
        val d = MessageDigest.getInstance("SHA-256")
        // Hashes in streamed chunks instead of loading the whole APK into memory.
        file.inputStream().use { it.copyTo(object : OutputStream() {
            override fun write(b: Int) = d.update(b.toByte())
            override fun write(b: ByteArray, off: Int, len: Int) = d.update(b, off, len)
        }) }
        return hex(d.digest()) == info.sha256
    }

    private fun download(info: Info, apk: File) {
        open("bawab.apk").use { (conn, s) ->
            apk.outputStream().use { s.copyLimited(it, info.size) }
            conn.disconnect()
        }
        // Anything that isn't exactly what the description names is rejected before it reaches
        // the installer.
        if (!matches(info, apk)) error("the download doesn't match the published update")
    }

    private fun install(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(ctx.packageName) })
        pi.openSession(id).use { s ->
            s.openWrite("bawab.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Forces the written bytes to storage before the session is committed.
                s.fsync(out)
            }
            // The outcome of the install is delivered to InstallReceiver.
            val cb = PendingIntent.getBroadcast(ctx, id, Intent(ctx, InstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            s.commit(cb.intentSender)
        }
    }

    /** An open response we may read; closing it closes the input stream. */
    private data class Open(val conn: HttpURLConnection, val input: InputStream) : AutoCloseable {
        override fun close() { input.close() }
    }

    private fun url(name: String): URL {
        val base = "https://updates.example".trimEnd('/')
        require(base.startsWith("https://")) { "updates come only over https" }
        return URL("$base/dl/$name")
    }

    /** Open and status-check `/dl/<name>`. Returns with the connection live; the caller closes it. */
    private fun open(name: String): Open {
        val c = url(name).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        // A redirect is not followed, so any 3xx reply fails the HTTP_OK check below and the file
        // is only ever read from the built URL.
        c.instanceFollowRedirects = false
        c.setRequestProperty("Cache-Control", "no-cache")
        if (c.responseCode != HttpURLConnection.HTTP_OK) {
            c.disconnect()
            error("$name: HTTP ${c.responseCode}")
        }
        // Not `.use` — that would close the stream on the way out, and the caller needs it open to
        // read from. The caller's Open (AutoCloseable, taken via .use) owns closing it.
        return Open(c, c.inputStream)
    }

    private fun get(name: String, max: Long): ByteArray = open(name).use { o ->
        val out = ByteArrayOutputStream()
        o.input.copyLimited(out, max)
        o.conn.disconnect()
        out.toByteArray()
    }

    // Copies everything to `out`, failing as soon as more than `max` bytes have been read.
    private fun InputStream.copyLimited(out: OutputStream, max: Long) {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = read(buf); if (n < 0) break
            total += n
            // The check runs before the write, so at most `max` bytes reach `out`. With size 1000,
            // a 1001-byte body fails here, and a 999-byte one is caught by the length check in
            // `matches`.
            if (total > max) error("the download is bigger than it should be")
            out.write(buf, 0, n)
        }
    }

    /**
     * A negative Byte formats as its unsigned value, so -1 gives "ff". Every byte yields two
     * lowercase digits, the form HEX accepts.
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
