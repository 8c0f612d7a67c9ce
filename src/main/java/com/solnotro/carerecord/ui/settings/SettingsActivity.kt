/*
 * Builds the settings screen. Two rows open hosted agreement pages in WebViewActivity, and a
 * feedback row shows a dialog whose email address can be copied. A text line shows the installed
 * version name, and a logout button appears only for a logged-in user. Login state is checked once
 * in onCreate, so the button's visibility does not change while this screen stays open. Confirming
 * logout clears UserPrefs and finishes with RESULT_OK.
 */
package com.solnotro.carerecord.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.webview.WebViewActivity
import com.solnotro.carerecord.util.UserPrefs

/**
 * Settings page.
 * Shows privacy policy, user agreement, feedback, version number, logout button.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // Privacy policy: open in WebView
        findViewById<android.view.View>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://agreements.example/agreement/APP_ID/privacy",
                getString(R.string.privacy_policy_title)
            )
        }

        // User agreement: open in WebView
        findViewById<android.view.View>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(
                this,
                "https://agreements.example/agreement/APP_ID/user",
                getString(R.string.user_agreement_title)
            )
        }

        // Feedback: show feedback email dialog
        findViewById<android.view.View>(R.id.row_feedback).setOnClickListener {
            showFeedbackDialog()
        }

        // Version info
        val version = getAppVersion()
        // settings_version_format takes the version name as its only argument; when the name
        // cannot be read, an empty string is passed.
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.settings_version_format, version)

        // Logout button: show only when logged in; confirmation dialog before logout
        val btnLogout = findViewById<Button>(R.id.btn_logout)
        // When the user is logged out, GONE removes the button from the layout and it gets no
        // click listener.
        if (!UserPrefs.isLoggedIn()) {
            btnLogout.visibility = View.GONE
        } else {
            btnLogout.setOnClickListener { showLogoutConfirmDialog() }
        }
    }

    private fun showFeedbackDialog() {
        // The view is inflated with a null parent because setView on the dialog supplies the
        // container, which also requires attachToRoot to be false.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_feedback, null, false)
        val tvEmail = view.findViewById<TextView>(R.id.tv_feedback_email)
        val btnCopy = view.findViewById<Button>(R.id.btn_feedback_copy)
        val btnDone = view.findViewById<Button>(R.id.btn_feedback_dismiss)

        tvEmail.text = getString(R.string.feedback_email)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        dialog.show()

        // These listeners belong to the inflated view, so attaching them after show still works.
        // Copying leaves the dialog open; only the dismiss button closes it.
        btnCopy.setOnClickListener {
            val email = getString(R.string.feedback_email)
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "feedback_email" is the clip's label, not its content. The copied text is the same
            // resource string the dialog shows.
            clipboard.setPrimaryClip(ClipData.newPlainText("feedback_email", email))
            Toast.makeText(this, R.string.feedback_email_copied, Toast.LENGTH_SHORT).show()
        }

        btnDone.setOnClickListener { dialog.dismiss() }
    }

    private fun showLogoutConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_confirm_title)
            .setMessage(R.string.logout_confirm_message)
            .setPositiveButton(R.string.login_exit_account) { _, _ ->
                UserPrefs.clear()
                android.widget.Toast.makeText(this, R.string.login_logout_toast, android.widget.Toast.LENGTH_SHORT).show()
                // RESULT_OK tells a caller that started this screen for a result that the account
                // was signed out. Leaving any other way keeps the default canceled result.
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.logout_cancel, null)
            .show()
    }

    /**
     * Returns the versionName from PackageManager, or an empty string when it is null or the
     * lookup throws, so the version line still renders.
     */
    private fun getAppVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }
}
