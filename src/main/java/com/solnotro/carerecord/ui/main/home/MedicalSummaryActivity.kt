/*
 * Shows a summary text produced by MedicalSummaryBuilder and lets the user copy it to the
 * clipboard. The summary is built once in onCreate, after bindViews sets the lateinit TextView, so
 * it does not update while the screen stays open.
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
import com.solnotro.carerecord.util.MedicalSummaryBuilder

/**
 * 面向医生的摘要页：展示摘要内容并可复制到剪贴板。
 */
class MedicalSummaryActivity : AppCompatActivity() {

    private lateinit var tvSummaryContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_summary)

        bindViews()
        setupBack()
        setupCopyButton()
        renderSummary()
    }

    private fun bindViews() {
        tvSummaryContent = findViewById(R.id.tv_summary_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_summary).setOnClickListener {
            onCopySummary()
        }
    }

    /** 渲染摘要内容（TextView 展示） */
    private fun renderSummary() {
        tvSummaryContent.text = MedicalSummaryBuilder.build()
    }

    /** 复制当前摘要到剪贴板，内容为空白时不复制 */
    private fun onCopySummary() {
        // The copy takes the text currently shown rather than rebuilding it, so clipboard and
        // screen match. Blank text returns silently with no toast.
        val content = tvSummaryContent.text?.toString() ?: ""
        if (content.isBlank()) {
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is plain text labeled medical_summary and replaces whatever was on the primary
        // clip.
        val clip = ClipData.newPlainText("medical_summary", content)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, R.string.medical_summary_copied, Toast.LENGTH_SHORT).show()
    }
}
