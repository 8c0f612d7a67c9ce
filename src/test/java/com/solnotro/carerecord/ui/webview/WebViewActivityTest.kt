/*
 * Settings' privacy and user agreement rows each start WebViewActivity, and the test checks the
 * page title and the URL that activity loads. For each row the intent Settings starts is taken
 * from the shadow and fed into a freshly built WebViewActivity. The check therefore covers both
 * the extras Settings puts on the intent and how WebViewActivity reads them back. Each row is
 * clicked in turn, and nextStartedActivity takes that row's intent off the queue.
 */
package com.solnotro.carerecord.ui.webview

import android.webkit.WebView
import android.widget.TextView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun settingsAgreementRows_openWebViewOnTheirPage() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Each row id maps to a pair of the URL it should load and the title string it should
        // show.
        mapOf(
            R.id.row_privacy to ("https://agreements.example/agreement/APP_ID/privacy" to R.string.privacy_policy_title),
            R.id.row_agreement to ("https://agreements.example/agreement/APP_ID/user" to R.string.user_agreement_title)
        ).forEach { (row, page) ->
            settings.findViewById<android.view.View>(row).performClick()
            val intent = shadowOf(settings).nextStartedActivity
            val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            assertEquals(settings.getString(page.second), web.findViewById<TextView>(R.id.tv_title).text.toString())
            // lastLoadedUrl records the URL handed to loadUrl. Robolectric fetches nothing.
            assertEquals(page.first, shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        }
    }
}
