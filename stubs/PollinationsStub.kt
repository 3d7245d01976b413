/*
 * The real service answers with language and image models. Here, replies come from fixed text
 * rules applied to the last messages, so the same request always gets the same reply, and every
 * image is a 16×16 PNG of a single colour.
 */
package com.galderio.pollipalmtop.stubs

import java.awt.image.BufferedImage
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Pollinations API: POST text.pollinations.ai/openai (chat completions, models
 * "openai" and "searchgpt") and GET image.pollinations.ai/prompt/<prompt>. Its answers are computed
 * from the request the way the app's system prompt asks the model to answer.
 */
object PollinationsStub {

    /** The JSON bodies that POST /openai received, oldest first. */
    val requests = CopyOnWriteArrayList<JSONObject>()

    private val name = Regex("The user's name you are talking to is (.+?)\\. ")
    private val image = Regex("^(?:please )?(?:draw|make an image of|generate an image of) (.+)", RegexOption.IGNORE_CASE)
    private val publicSearch = Regex("^(?:search for|google) (.+)", RegexOption.IGNORE_CASE)
    private val currentFacts = Regex("\\b(today|news|weather|current|latest)\\b", RegexOption.IGNORE_CASE)

    fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        if (request.method == "GET" && path.startsWith("/prompt/")) return picture(path)
        if (request.method != "POST" || path != "/openai") return MockResponse().setResponseCode(404)
        val json = JSONObject(request.body.readUtf8())
        requests += json
        val messages = json.getJSONArray("messages").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val content = if (json.getString("model") == "searchgpt") {
            "Results for ${messages.last().getString("content")}: the newest pages on it"
        } else {
            answer(messages)
        }
        val choice = JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content))
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("choices", JSONArray().put(choice)).toString())
    }

    private fun answer(messages: List<JSONObject>): String {
        val last = messages.last().getString("content")
        if (last.startsWith("SYSTEM: Search Results")) {
            return "From what I found: " + last.substringAfter("': ").substringBefore("\nINSTRUCTION")
        }
        val text = messages.last { it.getString("role") == "user" }.getString("content").trim()
        image.find(text)?.let { return "GENERATING_IMAGE: " + it.groupValues[1] }
        publicSearch.find(text)?.let { return "PUBLIC_SEARCH: " + it.groupValues[1] }
        if (currentFacts.containsMatchIn(text)) return "SECRET_SEARCH: $text"
        val user = name.find(messages.first().getString("content"))?.groupValues?.get(1) ?: "friend"
        return "Sure, $user! You said: $text"
    }

    /** A small PNG of one colour, picked from the prompt. */
    private fun picture(path: String): MockResponse {
        val picture = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        picture.setRGB(0, 0, 16, 16, IntArray(16 * 16) { path.hashCode() }, 0, 16)
        val png = Buffer()
        ImageIO.write(picture, "png", png.outputStream())
        return MockResponse().setHeader("Content-Type", "image/png").setBody(png)
    }
}
