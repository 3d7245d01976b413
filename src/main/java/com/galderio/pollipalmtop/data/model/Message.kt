package com.galderio.pollipalmtop.data.model

/** One chat row: its role ("user", "assistant" or "system"), its text and, for images, their URL. */
data class Message(val role: String, val content: String, val imageUrl: String? = null)
