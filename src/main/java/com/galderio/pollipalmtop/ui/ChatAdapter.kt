/*
 * Binds chat messages into item_message rows and colours user rows apart from all others. Each
 * row's speak and copy buttons call the constructor callbacks. A row shows an image and a download
 * button only when its message has an image URL. Images load asynchronously through OkHttp. The
 * ImageView's tag records which URL the row currently wants, so a response that arrives after the
 * row was rebound is dropped on the main thread.
 */
package com.galderio.pollipalmtop.ui

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galderio.pollipalmtop.R
import com.galderio.pollipalmtop.data.model.Message
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Shows the chat's messages, each with speak and copy buttons, and image rows with their download button. */
class ChatAdapter(
    private val messages: List<Message>,
    private val onDownloadClick: (String) -> Unit,
    private val onTtsClick: (String) -> Unit,
    private val onCopyClick: (String) -> Unit
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    private val client = OkHttpClient()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvContent: TextView = view.findViewById(R.id.tvContent)
        val ivImage: ImageView = view.findViewById(R.id.ivImage)
        val btnTts: Button = view.findViewById(R.id.btnTts)
        val btnCopy: Button = view.findViewById(R.id.btnCopy)
        val btnDownload: Button = view.findViewById(R.id.btnDownload)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        // Any role other than "user", "system" included, gets the assistant colour.
        holder.itemView.setBackgroundResource(if (message.role == "user") R.color.user_message else R.color.assistant_message)
        holder.tvContent.text = message.content
        // The listeners capture this message's text, so rebinding a recycled row replaces them
        // with the new row's text.
        holder.btnTts.setOnClickListener { onTtsClick(message.content) }
        holder.btnCopy.setOnClickListener { onCopyClick(message.content) }

        val url = message.imageUrl
        val visibility = if (url == null) View.GONE else View.VISIBLE
        holder.ivImage.visibility = visibility
        holder.btnDownload.visibility = visibility
        // The old bitmap is cleared first. Otherwise a recycled row would show another message's
        // image until the new one arrives, or forever if the new load fails.
        holder.ivImage.setImageDrawable(null)
        // The tag is set even when it is null, so a load still running for the row's previous URL
        // fails the tag check in loadImage and is discarded.
        holder.ivImage.tag = url
        if (url != null) {
            holder.btnDownload.setOnClickListener { onDownloadClick(url) }
            loadImage(holder.ivImage, url)
        }
    }

    override fun getItemCount(): Int = messages.size

    private fun loadImage(view: ImageView, url: String) {
        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // Network failures are ignored, and the ImageView stays empty with the download button
            // still shown.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                // decodeStream gives null for bytes that are not an image, and then nothing is
                // posted. The callback runs on an OkHttp thread, so the bitmap reaches the view
                // through post.
                val bitmap = response.use { BitmapFactory.decodeStream(it.body?.byteStream()) } ?: return
                // The row may have been bound to another message meanwhile.
                view.post { if (view.tag == url) view.setImageBitmap(bitmap) }
            }
        })
    }
}
