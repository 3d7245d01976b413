/*
 * Collects a subject and message and posts them as a form to a mail-sending endpoint. The click
 * handler in onCreate checks both fields and passes them to sendEmail. sendEmail locks the button,
 * runs the blocking request on the IO dispatcher and switches to the main thread for every view
 * change. The reply is read as JSON, and its status field decides the result: on success the form
 * is cleared and the screen closes; otherwise the server's message is shown. HTTP failures,
 * exceptions and unparseable replies each end in a toast with the button restored.
 */
package com.galderio.pollipalmtop.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galderio.pollipalmtop.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        val etSubject = findViewById<EditText>(R.id.etSubject)
        val etMessage = findViewById<EditText>(R.id.etMessage)
        val btnSend = findViewById<Button>(R.id.btnSendEmail)

        btnSend.setOnClickListener {
            val subject = etSubject.text.toString()
            val message = etMessage.text.toString()

            // Whitespace-only input counts as empty, so a subject of "  " fails isNotBlank and
            // shows the toast instead of sending.
            if (subject.isNotBlank() && message.isNotBlank()) {
                sendEmail(subject, message)
            } else {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendEmail(subject: String, message: String) {
        val btnSend = findViewById<Button>(R.id.btnSendEmail)
        // Disabling first stops repeat taps from starting a second request while one is running;
        // every exit path below enables it again.
        btnSend.isEnabled = false
        btnSend.text = "Sending..."

        // lifecycleScope ties the coroutine to this activity, and IO is needed because execute()
        // blocks the calling thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()

                val formBody = FormBody.Builder()
                        .add("subject", subject)
                        .add("message", message)
                        .build()

                val request = Request.Builder()
                        .url("https://mailer.example/server/send_email.php")
                        .post(formBody)
                        .build()

                val response = client.newCall(request).execute()
                // The body is read here, still on IO, because string() reads from the network and
                // a response body can be consumed only once.
                val responseBody = response.body?.string()

                // Views may only be touched on the main thread, hence the switch before any UI
                // work.
                withContext(Dispatchers.Main) {
                    btnSend.isEnabled = true
                    btnSend.text = getString(R.string.send_email)

                    if (response.isSuccessful && responseBody != null) {
                        // HTTP success, now check the JSON content
                        val json = JSONObject(responseBody)
                        val status = json.optString("status")

                        if (status == "success") {
                            Toast.makeText(
                                            this@ContactActivity,
                                            "Message sent successfully!",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show()
                            findViewById<EditText>(R.id.etSubject).text.clear()
                            findViewById<EditText>(R.id.etMessage).text.clear()
                            finish()
                        } else {
                            // FAILED (Script returned JSON error)
                            val errorMessage = json.optString("message")
                            Toast.makeText(
                                            this@ContactActivity,
                                            "Failed: $errorMessage",
                                            Toast.LENGTH_SHORT
                                    )
                                    .show()
                        }
                    } else {
                        // FAILED (HTTP error or empty body)
                        Toast.makeText(this@ContactActivity, "Server Error", Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            } catch (e: Exception) {
                // Catches failures from the request, the body read and JSON parsing alike, so the
                // button is reset here too.
                withContext(Dispatchers.Main) {
                    btnSend.isEnabled = true
                    btnSend.text = getString(R.string.send_email)
                    Toast.makeText(this@ContactActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }
}
