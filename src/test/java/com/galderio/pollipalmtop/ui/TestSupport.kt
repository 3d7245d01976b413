package com.galderio.pollipalmtop.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.galderio.pollipalmtop.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, while network work finishes on its own threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The chat's rows, each bound by its ChatAdapter as the RecyclerView binds them. */
fun rows(activity: ChatActivity): List<ChatAdapter.ViewHolder> {
    val list = activity.findViewById<RecyclerView>(R.id.rvChat)
    val adapter = list.adapter as ChatAdapter
    return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) } }
}

/** The preferences file that the app's screens read and write. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE)
