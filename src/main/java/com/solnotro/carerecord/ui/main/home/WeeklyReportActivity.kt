/*
 * Shows a weekly text report from WeeklyReportBuilder in a single TextView, with buttons to copy
 * it or go back. The report is built once in onCreate and is not refreshed while the screen stays
 * open.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.WeeklyReportBuilder

class WeeklyReportActivity : AppCompatActivity() {

    private lateinit var tvReportContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report)

        // This must run before renderReport and any copy click, since tvReportContent is lateinit
        // and reading it earlier throws.
        bindViews()
        setupBack()
        setupCopyButton()
        renderReport()
    }

    private fun bindViews() {
        tvReportContent = findViewById(R.id.tv_report_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_report).setOnClickListener {
            onCopyReport()
        }
    }

    private fun renderReport() {
        tvReportContent.text = WeeklyReportBuilder.build()
    }

    private fun onCopyReport() {
        val content = tvReportContent.text?.toString().orEmpty()
        // Blank text copies nothing and shows no toast.
        if (content.isBlank()) return

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // "weekly_report" is only the clip's description label. The clipboard content is the
        // report text itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("weekly_report", content))

        Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
    }
}
