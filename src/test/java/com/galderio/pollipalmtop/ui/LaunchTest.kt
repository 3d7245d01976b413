/*
 * Checks that the manifest exposes exactly three launcher activities, chat, settings and contact.
 * Each one must build through its full lifecycle with its main views shown.
 */
package com.galderio.pollipalmtop.ui

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.galderio.pollipalmtop.R
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun eachLauncherEntryOpensItsScreenWithItsViews() {
        val context = RuntimeEnvironment.getApplication()
        // setPackage limits the query to this app's own activities, so launchers from other
        // installed packages cannot appear.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entries = context.packageManager.queryIntentActivities(launcher, 0).map { it.activityInfo.name }
        // The entries are compared as sets, so order is ignored, but any extra or missing launcher
        // entry fails.
        assertEquals(setOf(ChatActivity::class.java.name, SettingsActivity::class.java.name, ContactActivity::class.java.name), entries.toSet())

        // The chat screen is built with the launcher intent, as when it is opened from the home
        // screen.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, launcher).setup().get()
        assertTrue(chat.findViewById<RecyclerView>(R.id.rvChat).adapter is ChatAdapter)
        // isShown also needs every ancestor to be visible and attached, not only the view itself.
        listOf(R.id.btnSend, R.id.btnMic).forEach { assertTrue(chat.findViewById<ImageButton>(it).isShown) }
        assertTrue(chat.findViewById<EditText>(R.id.etMessage).isShown)

        val contact = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        assertEquals("Send Email", contact.findViewById<Button>(R.id.btnSendEmail).text.toString())
        listOf(R.id.etSubject, R.id.etMessage).forEach { assertTrue(contact.findViewById<EditText>(it).isShown) }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        listOf(R.id.switchDarkMode, R.id.switchSecureApp, R.id.switchTTS, R.id.switchCensorship)
            .forEach { assertTrue(settings.findViewById<SwitchMaterial>(it).isShown) }
        assertTrue(settings.findViewById<EditText>(R.id.etUserName).isShown)
    }
}
