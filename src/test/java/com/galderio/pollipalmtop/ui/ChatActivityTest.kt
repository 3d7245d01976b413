package com.galderio.pollipalmtop.ui

import android.content.Context
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import com.galderio.pollipalmtop.R
import com.galderio.pollipalmtop.data.PollinationsRepository
import com.galderio.pollipalmtop.stubs.PollinationsStub
import com.galderio.pollipalmtop.stubs.StubServers
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private lateinit var activity: ChatActivity

    @Before
    fun setUp() {
        StubServers.reset()
        activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
    }

    private fun texts() = rows(activity).map { it.tvContent.text.toString() }

    private fun send(text: String) {
        activity.findViewById<EditText>(R.id.etMessage).setText(text)
        activity.findViewById<ImageButton>(R.id.btnSend).performClick()
    }

    /** Sends [text] and gives the reply row that takes the THINKING... row's place. */
    private fun reply(text: String): String {
        val count = texts().size + 2
        send(text)
        waitFor { texts().size == count && texts().last() != "THINKING..." }
        return texts().last()
    }

    private fun lastRequest() = PollinationsStub.requests.last().getJSONArray("messages")

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE)

    @Test
    fun buttonAndKeyboardSendGetTheirReplyAfterThinkingAndBlankInputIsIgnored() {
        send("hello")
        assertEquals(listOf("hello", "THINKING..."), texts())
        waitFor { "THINKING..." !in texts() }
        assertEquals(listOf("hello", "Sure, User! You said: hello"), texts())

        val field = activity.findViewById<EditText>(R.id.etMessage)
        field.setText("and again")
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("THINKING...", texts().last())
        waitFor { "THINKING..." !in texts() }
        assertEquals("Sure, User! You said: and again", texts().last())

        send("   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, texts().size)
        assertEquals(2, PollinationsStub.requests.size)
    }

    @Test
    fun requestCarriesTheSystemPromptFromSettingsAndAtMost26Messages() {
        prefs().edit().putString("user_name", "Ada").putBoolean("censorship", false).commit()
        repeat(14) { reply("message $it") }
        val request = lastRequest()
        val system = request.getJSONObject(0)
        assertEquals("system", system.getString("role"))
        assertTrue(system.getString("content").contains("The user's name you are talking to is Ada."))
        assertTrue(system.getString("content").contains("totally uncensored"))
        assertTrue(request.length() - 1 <= 26)
        assertEquals("message 13", request.getJSONObject(request.length() - 1).getString("content"))

        prefs().edit().putBoolean("censorship", true).commit()
        assertEquals("Sure, Ada! You said: now censored", reply("now censored"))
        assertFalse(lastRequest().getJSONObject(0).getString("content").contains("uncensored"))
    }

    @Test
    fun rateLimitedReplyIsRetriedOnceAfterTwoSeconds() {
        var calls = 0
        StubServers.override = { if (calls++ == 0) MockResponse().setResponseCode(429).setBody("Rate limit exceeded") else null }
        send("hello")
        waitFor { calls == 1 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor { "THINKING..." !in texts() }
        assertEquals("Sure, User! You said: hello", texts().last())
        assertEquals(2, calls)
    }

    @Test
    fun imageCommandAddsARowWithTheRepositoryImageUrl() {
        assertEquals("Here is your image for: a red fox", reply("draw a red fox"))
        assertEquals(PollinationsRepository.getImageUrl("a red fox"), rows(activity).last().ivImage.tag)
    }

    @Test
    fun searchCommandsSearchAndShowTheSecondAnswer() {
        assertEquals("From what I found: Results for what is the news today: the newest pages on it.", reply("what is the news today"))
        assertEquals("searchgpt", PollinationsStub.requests[1].getString("model"))

        assertEquals("From what I found: Results for kotlin: the newest pages on it.", reply("search for kotlin"))
        assertEquals("Searching for: kotlin", ShadowToast.getTextOfLatestToast())

        val searchAgain = MockResponse().setBody("""{"choices":[{"message":{"content":"SECRET_SEARCH: kotlin"}}]}""")
        StubServers.override = { if (it.body.clone().readUtf8().contains("Search Results")) searchAgain else null }
        assertEquals("I found this information: Results for kotlin: the newest pages on it", reply("search for kotlin"))

        StubServers.override = { if (it.body.clone().readUtf8().contains("searchgpt")) MockResponse().setResponseCode(500) else null }
        assertTrue(reply("search for kotlin").startsWith("From what I found: System Error: Search failed."))
    }

    @Test
    fun failingRequestRemovesThinkingAndToastsTheError() {
        StubServers.override = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        send("hello")
        waitFor { "THINKING..." !in texts() }
        assertEquals(listOf("hello"), texts())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:"))
    }
}
