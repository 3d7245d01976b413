/*
 * Checks ContactActivity's email form against the mailer server. A valid submission reaches the
 * outbox, clears both fields and finishes the screen, and each kind of failure gives its own
 * toast. submit clears the toast record first, so each answer is read from that press alone.
 */
package com.galderio.pollipalmtop.ui

import android.widget.Button
import android.widget.EditText
import com.galderio.pollipalmtop.R
import com.galderio.pollipalmtop.stubs.MailerStub
import com.galderio.pollipalmtop.stubs.StubServers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactActivityTest {

    private lateinit var activity: ContactActivity

    @Before
    fun setUp() {
        StubServers.reset()
        activity = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
    }

    /** Fills in the form, sends it and gives the toast that answers. */
    private fun submit(subject: String, message: String): String {
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.etSubject).setText(subject)
        activity.findViewById<EditText>(R.id.etMessage).setText(message)
        activity.findViewById<Button>(R.id.btnSendEmail).performClick()
        // The send runs off the main thread, and waitFor pumps the main looper until some toast
        // appears or ten seconds pass.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun sentMessageReachesTheMailerAndTheScreenCloses() {
        assertEquals("Message sent successfully!", submit("Hi", "Hello there"))
        assertEquals(listOf("Hi" to "Hello there"), MailerStub.outbox)
        assertEquals("", activity.findViewById<EditText>(R.id.etSubject).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.etMessage).text.toString())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachFailureGivesItsOwnToast() {
        // A blank message is rejected on screen before any request is made, so no override is
        // needed.
        assertEquals("Please fill in all fields", submit("Hi", " "))
        // HTTP 200 with status error: the server's own message is shown after "Failed: ".
        StubServers.override = { MockResponse().setBody("""{"status":"error","message":"Mailbox full"}""") }
        assertEquals("Failed: Mailbox full", submit("Hi", "Hello"))
        // A 5xx code gives a fixed text, whatever the body says.
        StubServers.override = { MockResponse().setResponseCode(500) }
        assertEquals("Server Error", submit("Hi", "Hello"))
        StubServers.override = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        // A dropped connection throws, and the exception surfaces as a Network Error toast.
        assertTrue(submit("Hi", "Hello").startsWith("Network Error:"))
        // None of the failures reached the outbox, because each override answered before
        // MailerStub saw the request.
        assertTrue(MailerStub.outbox.isEmpty())
        // After all the failures, the button ends with its idle label.
        assertEquals("Send Email", activity.findViewById<Button>(R.id.btnSendEmail).text.toString())
    }
}
