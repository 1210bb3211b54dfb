/*
 * Drives the Bridge the way the page would, through the Page helper and the recording
 * WebViewCompat shadow, and checks each message type's answer. Every request carries an id that
 * the answer must echo. Answers are read with Page.next, which waits on the main looper, and a
 * message that should get no reply is checked by idling and then finding nothing recorded.
 */
package com.vellenix.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFeature::class, ShadowCompat::class])
class BridgeTest {
    /**
     * The shadow of the application's BiometricManager, so that tests decide what canAuthenticate
     * reports.
     */
    private val biometrics: ShadowBiometricManager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))

    @Test
    fun helloAnswersVersionAndBiometrics() {
        biometrics.setCanAuthenticate(true)
        val page = Page()
        // The listener was registered under this name and only for the hub origin.
        assertEquals("BawabApp", ShadowCompat.name)
        assertEquals(setOf("https://portal.example"), ShadowCompat.origins)
        page.send("""{"t":"hello","id":1}""")
        val a = page.next()
        assertEquals(1, a.getInt("id"))
        assertTrue(a.getBoolean("ok"))
        assertEquals("1.148", a.getString("version"))
        assertEquals(148, a.getInt("versionCode"))
        assertFalse(a.getBoolean("push"))
        assertTrue(a.getBoolean("bio"))

        // The second hello shows that bio is read on each hello rather than kept from the first.
        biometrics.setCanAuthenticate(false)
        page.send("""{"t":"hello","id":2}""")
        assertFalse(page.next().getBoolean("bio"))
    }

    @Test
    fun pushIsRefused() {
        val page = Page()
        page.send("""{"t":"push","id":5}""")
        val a = page.next()
        assertEquals(5, a.getInt("id"))
        assertFalse(a.getBoolean("ok"))
        assertEquals("Notifications aren't set up in this build.", a.getString("error"))
    }

    @Test
    fun bioAnswersThePromptsOutcome() {
        val page = Page()
        page.send("""{"t":"bio","id":3}""")
        // The prompt is shown through the main looper, so it must run before the shadow has a
        // current prompt to complete.
        page.idle()
        assertEquals("Confirm it's you", ShadowBiometricPrompt.getCurrentPrompt()?.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Compared as text, so the answer's key order, ok before id, is fixed too.
        assertEquals("""{"ok":true,"id":3}""", page.next().toString())

        page.send("""{"t":"bio","id":4}""")
        page.idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        assertEquals("""{"ok":false,"id":4}""", page.next().toString())
    }

    @Test
    fun backIsOfferedToThePageFirst() {
        val page = Page()
        fun back() {
            page.act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            page.act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertEquals("""{"t":"back"}""", page.next().toString())
        }
        // The hello goes first so that the bridge has already been handed this Page as its reply
        // proxy, the only place where the back event can be recorded.
        page.send("""{"t":"hello","id":1}""")
        page.next()
        back()
        page.send("""{"t":"back-result","handled":true}""")
        page.idle()
        assertFalse(page.act.isFinishing)

        shadowOf(page.web).setCanGoBack(true)
        back()
        page.send("""{"t":"back-result","handled":false}""")
        page.idle()
        assertEquals(1, shadowOf(page.web).goBackInvocations)
        assertFalse(page.act.isFinishing)

        // With no history left, an unhandled back ends the activity.
        shadowOf(page.web).setCanGoBack(false)
        back()
        page.send("""{"t":"back-result","handled":false}""")
        page.idle()
        assertTrue(page.act.isFinishing)
    }

    @Test
    fun untrustedMalformedAndUnknownMessagesGetNoAnswer() {
        val page = Page()
        // In turn: another origin, a subframe, text that isn't JSON and an unknown type; none of
        // them may be answered.
        page.send("""{"t":"hello","id":1}""", origin = "https://evil.example")
        page.send("""{"t":"hello","id":2}""", mainFrame = false)
        page.send("not json")
        page.send("""{"t":"launch","id":3}""")
        page.idle()
        assertTrue(page.got.isEmpty())
    }
}
