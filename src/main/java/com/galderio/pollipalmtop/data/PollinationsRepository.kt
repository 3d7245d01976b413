/*
 * Sends chat histories to the Pollinations text endpoint and builds image URLs. Chat and search
 * share one private request path: it turns the messages into a JSON body, posts them on the IO
 * dispatcher and takes the content of the first choice. The two public callers differ only in the
 * model name and in what an HTTP error becomes. Chat returns that error as a string, and search
 * throws an IOException.
 */
package com.galderio.pollipalmtop.data

import android.net.Uri
import com.galderio.pollipalmtop.data.model.Message
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Talks to the Pollinations API: chat completions, search and image URLs. */
object PollinationsRepository {

    private const val TEXT_URL = "https://text.pollinations.ai/openai"
    private const val IMAGE_URL = "https://image.pollinations.ai/prompt/"
    /**
     * One client serves every call, so its connection pool and threads are reused instead of being
     * built per request.
     */
    private val client = OkHttpClient()

    /** The model's reply; an HTTP failure gives a text with its status code and body. */
    suspend fun chat(messages: List<Message>): String =
        complete("openai", messages) { code, body -> "Error $code: $body" }

    /** The search model's answer to [query]; throws on failure. */
    suspend fun search(query: String): String =
        complete("searchgpt", listOf(Message("user", query))) { code, body -> throw IOException("HTTP $code: $body") }

    /**
     * Uri.encode percent-escapes spaces and reserved characters, so the prompt "a red fox" becomes
     * the path segment a%20red%20fox.
     */
    fun getImageUrl(prompt: String): String = IMAGE_URL + Uri.encode(prompt)

    private suspend fun complete(model: String, messages: List<Message>, onFailure: (Int, String) -> String): String =
        withContext(Dispatchers.IO) {
            val history = JSONArray()
            // Only role and content go into the body, so a message's imageUrl never leaves the
            // device.
            messages.forEach { history.put(JSONObject().put("role", it.role).put("content", it.content)) }
            val json = JSONObject().put("model", model).put("messages", history).toString()
            val request = Request.Builder().url(TEXT_URL).post(json.toRequestBody("application/json".toMediaType())).build()
            // execute blocks the calling thread, which is why the whole request runs inside
            // withContext(Dispatchers.IO). use closes the response on every path, including the
            // failure return and a JSON parse exception.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // For chat, the onFailure string comes back as if it were the reply. For search
                // the lambda throws, so this return never finishes. A 2xx body without a choices
                // array throws JSONException on the next line instead.
                if (!response.isSuccessful) return@use onFailure(response.code, body)
                JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
            }
        }
}
