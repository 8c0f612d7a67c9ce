/*
 * The vitals screen: a blood pressure reading is listed, handed to the chart page and removed
 * again through the delete confirmation; a non-numeric value is refused.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VitalsRecordActivityTest {

    @Test
    fun bloodPressureIsListedChartedAndDeleted() {
        val activity = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview_chart)
        // Robolectric's WebView renders nothing. Calling the activity's own WebViewClient acts as
        // if vitals_chart.html had finished loading, and the scripts the activity sends afterwards
        // are read from lastEvaluatedJavascript.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/vitals_chart.html")

        activity.findViewById<EditText>(R.id.et_systolic).setText("135")
        activity.findViewById<EditText>(R.id.et_diastolic).setText("85")
        activity.findViewById<View>(R.id.btn_save_bp).performClick()
        // Idling runs any work the save posted before the list and the chart are read.
        shadowOf(Looper.getMainLooper()).idle()

        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        // The RecyclerView is measured and laid out by hand so that it creates its rows. Without a
        // layout pass, getChildAt(0) would be null.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        // Row 0 shows the reading as systolic / diastolic followed by mmHg.
        assertEquals("135 / 85 mmHg", rv.getChildAt(0).findViewById<TextView>(R.id.item_value).text.toString())
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The last script must call renderChart with a payload holding sys 135 and dia 85. js is
        // passed as the failure message so the actual script shows up.
        assertTrue(js, js.startsWith("renderChart(") && js.contains("\"sys\":135") && js.contains("\"dia\":85"))

        // Delete asks for confirmation first, and the positive button of the latest AlertDialog
        // confirms it.
        rv.getChildAt(0).findViewById<View>(R.id.item_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(VitalsStore.getAllVitals().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
        // After the delete the chart is redrawn without the reading, so the last script no longer
        // carries sys 135.
        assertTrue(!shadowOf(webView).lastEvaluatedJavascript.contains("\"sys\":135"))
    }

    @Test
    fun nonNumericValueIsRefused() {
        val activity = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup().get()
        // "高" is not a number, so the save must show the invalid-input toast and store nothing,
        // even though the diastolic value is valid.
        activity.findViewById<EditText>(R.id.et_systolic).setText("高")
        activity.findViewById<EditText>(R.id.et_diastolic).setText("85")
        activity.findViewById<View>(R.id.btn_save_bp).performClick()

        assertEquals(activity.getString(R.string.vitals_input_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(VitalsStore.getAllVitals().isEmpty())
    }
}
