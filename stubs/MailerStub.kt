package com.galderio.pollipalmtop.stubs

import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stand-in for the mailer server: POST mailer.example/server/send_email.php with the form fields
 * subject and message. It keeps each message in its outbox instead of mailing it.
 */
object MailerStub {

    /** The messages accepted, as subject to message. */
    val outbox = CopyOnWriteArrayList<Pair<String, String>>()

    fun handle(request: RecordedRequest): MockResponse {
        if (request.method != "POST" || request.path != "/server/send_email.php") return MockResponse().setResponseCode(404)
        val fields = request.body.readUtf8().split('&').filter { '=' in it }.associate { field ->
            val (key, value) = field.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }
            key to value
        }
        val missing = listOf("subject", "message").firstOrNull { fields[it].isNullOrBlank() }
        val answer = if (missing != null) {
            JSONObject().put("status", "error").put("message", "Missing $missing")
        } else {
            outbox += fields.getValue("subject") to fields.getValue("message")
            JSONObject().put("status", "success")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }
}
