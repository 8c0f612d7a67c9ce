/*
 * Shows one web page (the agreement pages of SettingsActivity) in a WebView under a title bar.
 * start() passes the URL and the title as extras; a blank title falls back to
 * webview_default_title. Links open inside the same WebView; back closes the screen.
 */
package com.solnotro.carerecord.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R

/**
 * 网页页：展示标题并加载指定链接。
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /** 打开网页页 */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }

    private lateinit var tvTitle: TextView
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        val title = intent.getStringExtra(EXTRA_TITLE)
        tvTitle.text = if (title.isNullOrBlank()) getString(R.string.webview_default_title) else title

        webView.webViewClient = WebViewClient()
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    private fun bindViews() {
        tvTitle = findViewById(R.id.tv_title)
        webView = findViewById(R.id.web_view)
    }
}
