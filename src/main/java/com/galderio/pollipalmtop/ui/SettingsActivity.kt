/*
 * Shows and edits the app's stored preferences in the PolliPalmTopPrefs file: a display name, dark
 * mode, speech output, censorship and an optional four-digit passcode. onCreate loads each stored
 * value into its control, then attaches listeners that write changes straight back with apply().
 * The passcode switch has no stored flag of its own; its state comes from whether the app_passcode
 * key exists. Turning it on or off opens a dialog that writes or removes that key. Both dialogs
 * push the switch back after a cancel or a failed entry, and those programmatic changes re-enter
 * the same listener.
 */
package com.galderio.pollipalmtop.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.galderio.pollipalmtop.R
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

class SettingsActivity : AppCompatActivity() {

    /**
     * Kept as a field rather than a local because both passcode dialogs revert it from their
     * button handlers.
     */
    private lateinit var switchSecureApp: SwitchMaterial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val prefs = getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE)
        val etUserName: TextInputEditText = findViewById(R.id.etUserName)
        val switchDarkMode: SwitchMaterial = findViewById(R.id.switchDarkMode)
        switchSecureApp = findViewById(R.id.switchSecureApp)
        val switchTTS: SwitchMaterial = findViewById(R.id.switchTTS)
        val switchCensorship: SwitchMaterial = findViewById(R.id.switchCensorship)

        // Load settings
        etUserName.setText(prefs.getString("user_name", ""))
        // Values are set before any listener is attached, so loading triggers no writes and no
        // theme change. Missing keys mean dark mode off, with TTS and censorship on.
        switchDarkMode.isChecked = prefs.getBoolean("dark_mode", false)
        // Checked exactly when some passcode has been stored.
        switchSecureApp.isChecked = prefs.contains("app_passcode")
        switchTTS.isChecked = prefs.getBoolean("tts_enabled", true)
        switchCensorship.isChecked = prefs.getBoolean("censorship", true)

        findViewById<Button>(R.id.btnSetUserName).setOnClickListener {
            prefs.edit().putString("user_name", etUserName.text.toString()).apply()
            Toast.makeText(this, "User Name Set!", Toast.LENGTH_SHORT).show()
        }

        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("dark_mode", isChecked).apply()
            // setDefaultNightMode applies app-wide and can recreate running activities, this one
            // included.
            AppCompatDelegate.setDefaultNightMode(if (isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
        }

        switchTTS.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("tts_enabled", isChecked).apply()
        }

        switchCensorship.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("censorship", isChecked).apply()
        }

        // Passcode Logic
        switchSecureApp.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Reverts do not loop: the set dialog's revert to false reaches the else branch
                // with no passcode stored, and the disable dialog's revert to true reaches here
                // with one stored, so neither opens a dialog again.
                if (!isPasscodeSet()) showSetPasscodeDialog()
            } else {
                // If trying to turn OFF, and passcode IS set, ask for it
                if (isPasscodeSet()) {
                    showDisablePasscodeDialog()
                }
            }
        }
    }

    /**
     * Reads storage on every call, so it sees a passcode written or removed by a dialog just
     * before.
     */
    private fun isPasscodeSet(): Boolean {
        return getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE).contains("app_passcode")
    }

    private fun showSetPasscodeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Set Passcode")
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // The filter caps typing at four characters, but the Set handler still rejects shorter
        // entries such as "123".
        input.filters = arrayOf(InputFilter.LengthFilter(4))
        input.hint = "Enter 4-digit PIN"
        
        val container = FrameLayout(this)
        // The margins are raw pixels, not dp.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 50
        params.rightMargin = 50
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)

        builder.setPositiveButton("Set") { _, _ ->
            val pin = input.text.toString()
            if (pin.length == 4) {
                val prefs = getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE)
                // Storing the key is what makes isPasscodeSet true, so the switch stays on and the
                // next turn-off asks for this PIN.
                prefs.edit().putString("app_passcode", pin).apply()
                Toast.makeText(this, "Passcode Set!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Passcode must be 4 digits", Toast.LENGTH_SHORT).show()
                switchSecureApp.isChecked = false
            }
        }
        
        builder.setNegativeButton("Cancel") { dialog, _ ->
            switchSecureApp.isChecked = false
            dialog.cancel()
        }
        
        // With cancelling disabled, back presses and outside taps cannot close the dialog, so it
        // closes through a button that settles the switch.
        builder.setCancelable(false)
        builder.show()
    }

    private fun showDisablePasscodeDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enter Passcode to Disable")
        
        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.filters = arrayOf(InputFilter.LengthFilter(4))
        // Navy blue color for the PIN entry
        input.setTextColor(Color.parseColor("#000080"))
        
        val container = FrameLayout(this)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = 50
        params.rightMargin = 50
        input.layoutParams = params
        container.addView(input)
        builder.setView(container)

        builder.setPositiveButton("Confirm") { _, _ ->
            val pin = input.text.toString()
            val prefs = getSharedPreferences("PolliPalmTopPrefs", Context.MODE_PRIVATE)
            val savedPin = prefs.getString("app_passcode", "")
            
            // A match removes the key, so the switch's off state now agrees with storage.
            if (pin == savedPin) {
                prefs.edit().remove("app_passcode").apply()
                Toast.makeText(this, "Security Disabled", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Incorrect Passcode", Toast.LENGTH_SHORT).show()
                switchSecureApp.isChecked = true // Revert switch
            }
        }

        builder.setNegativeButton("Cancel") { dialog, _ ->
            switchSecureApp.isChecked = true // Revert switch
            dialog.cancel()
        }
        
        builder.setCancelable(false)
        builder.show()
    }
}
