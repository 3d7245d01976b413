/*
 * Drives ChatActivity under Robolectric against the local HTTPS servers and checks the full chat
 * behaviour. It covers sending, the THINKING... placeholder, the system prompt built from
 * preferences, retry after rate limiting, the image and search commands, error toasts, speech
 * output, copying and speech input. Network calls run on real threads, so the tests pump the main
 * looper through waitFor until a condition holds. StubServers.override lets a test hold back, fail
 * or replace single responses, and each test starts from a fresh activity and cleared server
 * state.
 */
package com.galderio.pollipalmtop.ui

import android.Manifest
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.galderio.pollipalmtop.R
import com.galderio.pollipalmtop.data.PollinationsRepository
import com.galderio.pollipalmtop.stubs.PollinationsStub
import com.galderio.pollipalmtop.stubs.StubServers
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private lateinit var activity: ChatActivity

    @Before
    fun setUp() {
        // Clears the override and the recorded requests left by an earlier test. The first call
        // also runs StubServers' init, which starts the server before the activity can send
        // anything.
        StubServers.reset()
        activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
    }

    /**
     * Every row is rebound through the adapter, so the list reflects all messages, even rows the
     * RecyclerView has not laid out.
     */
    private fun texts() = rows(activity).map { it.tvContent.text.toString() }

    private fun send(text: String) {
        activity.findViewById<EditText>(R.id.etMessage).setText(text)
        activity.findViewById<ImageButton>(R.id.btnSend).performClick()
    }

    /** Sends [text] and gives the reply row that takes the THINKING... row's place. */
    private fun reply(text: String): String {
        // One send adds the user row, and its reply then takes the placeholder's place, so the
        // list grows by exactly two. From 2 rows, for example, the wait is for 4 rows whose last
        // is not THINKING....
        val count = texts().size + 2
        send(text)
        waitFor { texts().size == count && texts().last() != "THINKING..." }
        return texts().last()
    }

    /**
     * The messages array of the newest chat or search request that the text server recorded.
     */
    private fun lastRequest() = PollinationsStub.requests.last().getJSONArray("messages")

    @Test
    fun buttonAndKeyboardSendGetTheirReplyAfterThinkingAndBlankInputIsIgnored() {
        // It is a var because the keyboard send below needs a fresh latch. The override blocks the
        // server thread for up to ten seconds and then returns null, so the normal answer is still
        // served.
        var held = CountDownLatch(1) // keeps the reply back until THINKING... is seen
        StubServers.override = { held.await(10, TimeUnit.SECONDS); null }
        send("hello")
        // This is checked while the reply is held, so the user row and the placeholder must appear
        // synchronously when send is pressed.
        assertEquals(listOf("hello", "THINKING..."), texts())
        held.countDown()
        waitFor { "THINKING..." !in texts() }
        assertEquals(listOf("hello", "Sure, User! You said: hello"), texts())

        val field = activity.findViewById<EditText>(R.id.etMessage)
        held = CountDownLatch(1)
        field.setText("and again")
        // The keyboard's send action must go through the same path as the button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("THINKING...", texts().last())
        held.countDown()
        waitFor { "THINKING..." !in texts() }
        assertEquals("Sure, User! You said: and again", texts().last())

        // Whitespace-only input must be ignored: after idling there are still four rows and only
        // the two earlier requests.
        send("   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, texts().size)
        assertEquals(2, PollinationsStub.requests.size)
    }

    @Test
    fun requestCarriesTheSystemPromptFromSettingsAndAtMost26Messages() {
        // commit writes synchronously, so both values are in place before the next send.
        prefs().edit().putString("user_name", "Ada").putBoolean("censorship", false).commit()
        // By the fourteenth send the history holds 13 user messages, 13 replies and the new
        // message, 27 in all. Only 26 may follow the system prompt, so trimming must happen.
        repeat(14) { reply("message $it") }
        val request = lastRequest()
        val system = request.getJSONObject(0)
        assertEquals("system", system.getString("role"))
        assertTrue(system.getString("content").contains("The user's name you are talking to is Ada."))
        assertTrue(system.getString("content").contains("totally uncensored"))
        assertTrue(request.length() - 1 <= 26)
        // The newest user message stays last, so trimming drops the oldest entries.
        assertEquals("message 13", request.getJSONObject(request.length() - 1).getString("content"))

        prefs().edit().putBoolean("censorship", true).commit()
        // The server takes the name from the system prompt, so this reply also proves Ada is still
        // sent after the censorship change.
        assertEquals("Sure, Ada! You said: now censored", reply("now censored"))
        assertFalse(lastRequest().getJSONObject(0).getString("content").contains("uncensored"))
    }

    @Test
    fun rateLimitedReplyIsRetriedOnceAfterTwoSeconds() {
        var calls = 0
        // Only the first /openai call gets a 429, and calls counts how many reached it. Image
        // requests and the retry fall through to the normal answer.
        StubServers.override = { if (it.path != "/openai") null else if (calls++ == 0) MockResponse().setResponseCode(429).setBody("Rate limit exceeded") else null }
        send("hello")
        waitFor { calls == 1 }
        val refused = SystemClock.uptimeMillis()
        // idleFor advances Robolectric's clock 100 ms per turn, so the two-second delay passes
        // without real waiting, and uptimeMillis measures that same clock.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); calls == 2 }
        assertTrue(SystemClock.uptimeMillis() - refused >= 2000)
        waitFor { "THINKING..." !in texts() }
        assertEquals("Sure, User! You said: hello", texts().last())
        // Exactly one retry, with no further attempts after the success.
        assertEquals(2, calls)
    }

    @Test
    fun aMessageSentWhileAnotherIsPendingKeepsBothRepliesAndSendsNoPlaceholder() {
        val alpha = CountDownLatch(1)
        val beta = CountDownLatch(1)
        // clone reads the body without consuming it, so the server can still parse it afterwards.
        // Each request waits on its own latch, chosen by whether its JSON contains the quoted word
        // beta.
        StubServers.override = { (if (it.body.clone().readUtf8().contains("\"beta\"")) beta else alpha).await(10, TimeUnit.SECONDS); null }
        send("alpha")
        send("beta")
        // alpha is released first, so its reply must land while beta is still pending.
        alpha.countDown()
        waitFor { "Sure, User! You said: alpha" in texts() }
        beta.countDown()
        waitFor { texts().last() == "Sure, User! You said: beta" }
        // Both replies come after both user rows, in send order, and no placeholder row remains.
        assertEquals(listOf("alpha", "beta", "Sure, User! You said: alpha", "Sure, User! You said: beta"), texts())
        // The placeholder exists only on screen and must never reach the history sent to the
        // model.
        assertFalse(lastRequest().toString().contains("THINKING..."))
    }

    @Test
    fun imageCommandAddsARowThatShowsTheRepositoryImageAndDownloadsIt() {
        // The first exchange fills rows 0 and 1, so the image reply that follows is row 3.
        reply("hi")
        // The server answers with a GENERATING_IMAGE line, which the screen shows as this caption.
        assertEquals("Here is your image for: a red fox", reply("draw a red fox"))
        // A plain text reply keeps its download button hidden.
        assertEquals(View.GONE, rows(activity)[1].btnDownload.visibility)
        val list = activity.findViewById<RecyclerView>(R.id.rvChat)
        // A holder the RecyclerView really laid out is used here, because its drawable is set only
        // when the adapter's own image request finishes.
        waitFor { (list.findViewHolderForAdapterPosition(3) as ChatAdapter.ViewHolder?)?.ivImage?.drawable != null }

        (list.findViewHolderForAdapterPosition(3) as ChatAdapter.ViewHolder).btnDownload.performClick()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The download must use exactly the URL the repository builds for the prompt.
        assertEquals(Uri.parse(PollinationsRepository.getImageUrl("a red fox")), shadowOf(downloads.getRequest(0)).uri)
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun searchCommandsSearchAndShowTheSecondAnswer() {
        // Words such as news and today make the server answer SECRET_SEARCH. The app then sends a
        // searchgpt request (request 1) and a chat request with the results, and the reply to that
        // last request is shown.
        assertEquals("From what I found: Results for what is the news today: the newest pages on it.", reply("what is the news today"))
        assertEquals("searchgpt", PollinationsStub.requests[1].getString("model"))

        // A "search for" prefix gives PUBLIC_SEARCH, which the app announces with a toast.
        assertEquals("From what I found: Results for kotlin: the newest pages on it.", reply("search for kotlin"))
        assertEquals("Searching for: kotlin", ShadowToast.getTextOfLatestToast())

        val searchAgain = MockResponse().setBody("""{"choices":[{"message":{"content":"SECRET_SEARCH: kotlin"}}]}""")
        // Only the request carrying the search results is answered with SECRET_SEARCH again. The
        // screen then shows the search text itself under another prefix and does not search a
        // third time.
        StubServers.override = { if (it.body.clone().readUtf8().contains("Search Results")) searchAgain else null }
        assertEquals("I found this information: Results for kotlin: the newest pages on it", reply("search for kotlin"))

        // A failing searchgpt call does not end the exchange. Its error text goes into the results
        // message and comes back through the follow-up chat reply.
        StubServers.override = { if (it.body.clone().readUtf8().contains("searchgpt")) MockResponse().setResponseCode(500) else null }
        assertTrue(reply("search for kotlin").startsWith("From what I found: System Error: Search failed."))
    }

    @Test
    fun failingRequestRemovesThinkingAndToastsTheError() {
        // The connection drops before any response, so the call throws rather than returning an
        // HTTP error text.
        StubServers.override = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        send("hello")
        waitFor { "THINKING..." !in texts() }
        // The placeholder is removed and no reply row is added.
        assertEquals(listOf("hello"), texts())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:"))
    }

    /**
     * The data source expected for spoken text. URLEncoder form-encodes the text, so "Sure, User!"
     * becomes Sure%2C+User%21.
     */
    private fun speech(text: String) = DataSource.toDataSource("https://voice-tts.example/tts?text=" + URLEncoder.encode(text, "UTF-8"))

    @Test
    fun repliesAreReadAloudUnlessTurnedOffAndARowSpeaksItsText() {
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Media info is registered for both texts so ShadowMediaPlayer knows these sources when
        // the app sets them.
        listOf("hello", "Sure, User! You said: hello").forEach { ShadowMediaPlayer.addMediaInfo(speech(it), ShadowMediaPlayer.MediaInfo(1000, 0)) }
        reply("hello")
        shadowOf(Looper.getMainLooper()).idle()
        // single means only the reply is spoken automatically, not the user's own message.
        val reply = shadowOf(players.single())
        assertEquals(speech("Sure, User! You said: hello"), reply.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, reply.state)

        rows(activity)[0].btnTts.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Speaking a row releases the player that is still playing, which moves it to END before
        // the new player starts.
        assertEquals(ShadowMediaPlayer.State.END, reply.state)
        assertEquals(speech("hello"), shadowOf(players[1]).dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players[1]).state)

        prefs().edit().putBoolean("tts_enabled", false).commit()
        reply("quiet")
        // With tts_enabled off, the new reply creates no player.
        assertEquals(2, players.size)
    }

    @Test
    fun copyButtonPutsTheRowTextOnTheClipboard() {
        reply("hello")
        rows(activity)[1].btnCopy.performClick()
        assertEquals("Sure, User! You said: hello", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun micAsksForPermissionThenListensAndFillsTheFieldWithoutSending() {
        // Registering a recognition service makes speech recognition count as available. The
        // activity is then rebuilt so it sees that service.
        val recognizerService = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(activity.packageManager).addServiceIfNotPresent(recognizerService)
        shadowOf(activity.packageManager).addIntentFilterForService(recognizerService, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        activity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        val mic = activity.findViewById<ImageButton>(R.id.btnMic)
        mic.performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Without the permission the mic only asks for it, and the recognizer gets no intent.
        assertNull(recognizer.lastRecognizerIntent)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mic.performClick()
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)
        // Only the first recognition result is used, and it fills the field without sending, so
        // the chat stays empty.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello there", "hollow hair")) })
        assertEquals("hello there", activity.findViewById<EditText>(R.id.etMessage).text.toString())
        assertEquals(0, texts().size)
    }

    @Test
    fun micWithoutARecognizerSaysSo() {
        // The permission is granted but no recognition service is registered, so the unavailable
        // toast is the only outcome.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<ImageButton>(R.id.btnMic).performClick()
        assertEquals("Speech recognition not available", ShadowToast.getTextOfLatestToast())
    }
}
