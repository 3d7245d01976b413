/*
 * Tests SettingsActivity's preference writes: the user-name button; the speech, censorship and
 * dark-mode switches; and the secure-app switch. The secure-app switch's passcode dialog must get
 * a four-digit PIN to turn on and the stored PIN to turn off. Dialogs are answered through
 * answerDialog, which finds their input by walking the view tree. After each test the process-wide
 * night mode is reset.
 */
package com.galderio.pollipalmtop.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.galderio.pollipalmtop.R
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * A depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private fun editText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { editText(view.getChildAt(it)) }
        else -> null
    }

    /** Types [pin] into the open passcode dialog and presses its positive button. */
    private fun answerDialog(pin: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The input is found from the dialog window's decor view. If the dialog has no EditText,
        // the !! throws and the test fails there.
        editText(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the click's work, such as unchecking the switch again, finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    @Test
    fun userNameIsSaved() {
        val activity = open()
        activity.findViewById<EditText>(R.id.etUserName).setText("Ada")
        activity.findViewById<Button>(R.id.btnSetUserName).performClick()
        assertEquals("Ada", prefs().getString("user_name", null))
    }

    @Test
    fun switchesSaveTheirPreferencesAndDarkModeApplies() {
        val activity = open()
        // Setting isChecked fires the switch's change listener just as a tap would.
        activity.findViewById<SwitchMaterial>(R.id.switchTTS).isChecked = false
        activity.findViewById<SwitchMaterial>(R.id.switchCensorship).isChecked = false
        activity.findViewById<SwitchMaterial>(R.id.switchDarkMode).isChecked = true
        val prefs = prefs()
        // Each default is the opposite of the value set, so a key that was never written fails the
        // check.
        assertFalse(prefs.getBoolean("tts_enabled", true))
        assertFalse(prefs.getBoolean("censorship", true))
        assertTrue(prefs.getBoolean("dark_mode", false))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun secureAppSavesOnlyAFourDigitPin() {
        val activity = open()
        val secure = activity.findViewById<SwitchMaterial>(R.id.switchSecureApp)
        secure.isChecked = true
        // Two digits: nothing is stored and the switch goes back off.
        answerDialog("12")
        assertFalse(prefs().contains("app_passcode"))
        assertFalse(secure.isChecked)

        secure.isChecked = true
        answerDialog("1234")
        assertEquals("1234", prefs().getString("app_passcode", null))
        assertTrue(secure.isChecked)
    }

    @Test
    fun turningSecureAppOffNeedsThePin() {
        // A stored passcode must make the switch start checked.
        prefs().edit().putString("app_passcode", "1234").commit()
        val secure = open().findViewById<SwitchMaterial>(R.id.switchSecureApp)
        assertTrue(secure.isChecked)

        secure.isChecked = false
        // Wrong PIN: the passcode is kept and the switch is set back on.
        answerDialog("9999")
        assertEquals("1234", prefs().getString("app_passcode", null))
        assertTrue(secure.isChecked)

        secure.isChecked = false
        answerDialog("1234")
        // The right PIN removes the key entirely, so getString falls back to its null default.
        assertNull(prefs().getString("app_passcode", null))
        assertFalse(secure.isChecked)
    }
}
