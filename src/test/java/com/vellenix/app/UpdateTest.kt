/*
 * Tests the update flow against an HTTPS server started in its own JVM from UpdateServer.java on
 * the dl folder, which publish rewrites for each test. A test writes the update's description and
 * APK, sends update-check or update-install through Page with id 7, and reads the answer. Install
 * checks also watch PackageInstaller session callbacks and the status PendingIntent. One server
 * runs for the whole class, so only the latest publish counts.
 */
package com.vellenix.app

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFeature::class, ShadowCompat::class])
class UpdateTest {
    companion object {
        /**
         * A temp folder holding dl; its parent goes to the server, which serves only files under
         * dl.
         */
        private val dl = Files.createTempDirectory("updates").toFile().resolve("dl").apply { mkdirs() }
        private lateinit var server: Process

        @JvmStatic @BeforeClass
        fun startServer() {
            // Runs the single-file Java source directly with the current JDK; the arguments are
            // the folder, the PKCS12 keystore and its password.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                dl.parent, "target/stub.p12", "changeit").redirectErrorStream(true).start()
            // Blocks until the server's first line. Serving is printed only after start, so tests
            // begin once the server listens, and with stderr merged a startup failure shows up in
            // the assertion message.
            val line = server.inputStream.bufferedReader().readLine()
            assertTrue(line, line.orEmpty().startsWith("Serving"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.destroy()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val page = Page()

    private fun publish(apk: ByteArray, versionCode: Int = 149, size: Int = apk.size, body: ByteArray = apk) {
        // %064x pads the digest's hex to 64 digits, because BigInteger drops leading zeros; a
        // digest starting with byte 0x0a gives 0a, not a.
        val sha = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)))
        // size and sha256 describe apk, while body is what is actually served, so the two can be
        // made to disagree.
        File(dl, "android.json").writeText(JSONObject().put("versionCode", versionCode)
            .put("version", "1.$versionCode").put("size", size).put("sha256", sha).toString())
        File(dl, "bawab.apk").writeBytes(body)
    }

    private fun ask(t: String): JSONObject {
        page.send("""{"t":"$t","id":7}""")
        return page.next().also { assertEquals(7, it.getInt("id")) }
    }

    private fun install(): Int {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        var created = -1
        var finished = false
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { created = sessionId }
            override fun onFinished(sessionId: Int, success: Boolean) { finished = success }
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
        })
        // 3000 bytes counting 0 to 255 and wrapping, since toByte keeps only the low eight bits.
        publish(ByteArray(3000) { it.toByte() })
        assertEquals("""{"ok":true,"id":7}""", ask("update-install").toString())
        // Idling delivers any queued session callbacks before they are checked.
        page.idle()
        assertTrue(created >= 0 && finished)
        // The downloaded copy in the cache must be gone once it has been handed to the installer.
        assertFalse(File(app.cacheDir, "update.apk").exists())
        return created
    }

    @Test
    fun checkFindsNewerUpdate() {
        // The build reports versionCode 148 in BridgeTest, so 150 is newer and an equal 148 is
        // not.
        publish(ByteArray(10), versionCode = 150)
        val a = ask("update-check")
        assertTrue(a.getBoolean("available"))
        assertEquals("1.150", a.getString("version"))

        publish(ByteArray(10), versionCode = 148)
        assertFalse(ask("update-check").getBoolean("available"))

        publish(ByteArray(10), size = 0)
        assertEquals("Couldn't check for updates: the update's description is malformed",
            ask("update-check").getString("error"))
    }

    @Test
    fun installAsksForTheGrantFirst() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        publish(ByteArray(10))
        // Without the install grant, the answer is allow and the app's own unknown-sources
        // settings page is opened instead.
        assertTrue(ask("update-install").getBoolean("allow"))
        val settings = shadowOf(page.act).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.vellenix.app", settings.dataString)
    }

    @Test
    fun installHandsTheCheckedApkToPackageInstaller() {
        install()
        // Update tapped twice: both runs hand over the whole checked APK.
        publish(ByteArray(8 shl 20) { it.toByte() })
        page.send("""{"t":"update-install","id":1}""")
        page.send("""{"t":"update-install","id":2}""")
        val answers = List(2) { page.next() }
        assertEquals("[true, true]", answers.map { it.getBoolean("ok") }.toString())
        // Compared as a set because the two answers may arrive in either order.
        assertEquals(setOf(1, 2), answers.map { it.getInt("id") }.toSet())
    }

    @Test
    fun installRefusesWhatIsNotThePublishedUpdate() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        publish(ByteArray(10), versionCode = 148)
        assertTrue(ask("update-install").getBoolean("upToDate"))

        // Same size with other bytes: only the SHA-256 tells them apart.
        publish(ByteArray(10), body = ByteArray(10) { 1 })
        assertEquals("Couldn't update: the download doesn't match the published update",
            ask("update-install").getString("error"))

        publish(ByteArray(10), body = ByteArray(11))
        assertEquals("Couldn't update: the download is bigger than it should be",
            ask("update-install").getString("error"))

        publish(ByteArray(10))
        File(dl, "bawab.apk").delete()
        assertEquals("Couldn't update: bawab.apk: HTTP 404", ask("update-install").getString("error"))
        // None of the refusals may leave a PackageInstaller session behind.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun installStatusStartsTheConfirmationScreen() {
        val session = install()
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so a non-null result proves that
        // install registered one for InstallReceiver with the session id as its request code.
        val status = PendingIntent.getBroadcast(app, session, Intent(app, InstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        assertNotNull(status)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        page.idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
