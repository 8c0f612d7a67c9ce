/*
 * The vitals screen: plain glue over VitalsRecordViewModel and VitalRecordAdapter. Two tabs pick
 * the type ("bp" or "glucose"); each type has its own input block whose save button builds a
 * VitalItem (a missing or non-numeric value is refused with a Toast) and hands it to the
 * ViewModel. The history list of the selected type comes from the ViewModel's LiveData, and its
 * delete icon asks for confirmation before deleteVital. The seven-day chart is the page
 * assets/vitals_chart.html in a WebView: once the page has loaded, buildChartDataJson for the
 * selected type is passed to its renderChart function after every change.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.VitalsStore

/**
 * 体征记录页：血压 / 血糖录入、历史记录与近 7 天趋势图。
 */
class VitalsRecordActivity : AppCompatActivity() {

    /**
     * The ViewModel is scoped to the activity, so the selected type and the history outlive a
     * rotation.
     */
    private val viewModel: VitalsRecordViewModel by viewModels()

    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var inputBp: LinearLayout
    private lateinit var inputGlucose: LinearLayout
    private lateinit var etSystolic: EditText
    private lateinit var etDiastolic: EditText
    private lateinit var etNoteBp: EditText
    private lateinit var etGlucose: EditText
    private lateinit var etNoteGlucose: EditText
    private lateinit var tvChartSubtitle: TextView
    private lateinit var webChart: WebView
    private lateinit var rvHistory: RecyclerView
    private lateinit var tvEmpty: TextView

    private lateinit var adapter: VitalRecordAdapter

    /** 图表页加载完成后才能调用其 JS */
    private var chartReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals_record)

        // bindViews comes first because every later setup step uses the lateinit views.
        // setupHistory must also come before observe, because the history observer calls the
        // lateinit adapter.
        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        setupTabs()
        setupInputs()
        setupHistory()
        // The chart is set up before the observers are registered; they call renderChart, which
        // does nothing until onPageFinished sets chartReady.
        setupChart()
        observe()

        // loadAll runs last, after the adapter and observers exist, so its results go straight to
        // the list and the chart.
        viewModel.loadAll()
    }

    private fun bindViews() {
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        inputBp = findViewById(R.id.input_bp)
        inputGlucose = findViewById(R.id.input_glucose)
        etSystolic = findViewById(R.id.et_systolic)
        etDiastolic = findViewById(R.id.et_diastolic)
        etNoteBp = findViewById(R.id.et_note_bp)
        etGlucose = findViewById(R.id.et_glucose)
        etNoteGlucose = findViewById(R.id.et_note_glucose)
        tvChartSubtitle = findViewById(R.id.tv_chart_subtitle)
        webChart = findViewById(R.id.webview_chart)
        rvHistory = findViewById(R.id.rv_history)
        tvEmpty = findViewById(R.id.tv_empty)
    }

    private fun setupTabs() {
        tabBp.setOnClickListener { viewModel.setType(VitalsStore.TYPE_BP) }
        tabGlucose.setOnClickListener { viewModel.setType(VitalsStore.TYPE_GLUCOSE) }
    }

    private fun setupInputs() {
        findViewById<Button>(R.id.btn_save_bp).setOnClickListener {
            // toIntOrNull rejects blank, decimal or non-numeric text. For example "120" gives 120,
            // while "120.5" gives null and shows the invalid-input Toast. No range is checked
            // here.
            val systolic = etSystolic.text.toString().trim().toIntOrNull()
            val diastolic = etDiastolic.text.toString().trim().toIntOrNull()
            if (systolic == null || diastolic == null) {
                Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.addVital(
                VitalsStore.VitalItem(
                    type = VitalsStore.TYPE_BP,
                    systolic = systolic,
                    diastolic = diastolic,
                    note = etNoteBp.text.toString().trim()
                )
            )
            // The fields are cleared only after addVital, so an entry that is refused keeps the
            // user's text for correction.
            etSystolic.setText("")
            etDiastolic.setText("")
            etNoteBp.setText("")
            Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btn_save_glucose).setOnClickListener {
            // toFloatOrNull accepts "6.1" as 6.1f, but text with a comma such as "6,1" gives null
            // and is refused.
            val glucose = etGlucose.text.toString().trim().toFloatOrNull()
            if (glucose == null) {
                Toast.makeText(this, R.string.vitals_input_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            viewModel.addVital(
                VitalsStore.VitalItem(
                    type = VitalsStore.TYPE_GLUCOSE,
                    glucose = glucose,
                    note = etNoteGlucose.text.toString().trim()
                )
            )
            etGlucose.setText("")
            etNoteGlucose.setText("")
            Toast.makeText(this, R.string.vitals_save_success, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupHistory() {
        // The adapter passes back the tapped item; deleteVital runs only on OK, and Cancel with a
        // null listener just dismisses the dialog.
        adapter = VitalRecordAdapter { item ->
            AlertDialog.Builder(this)
                .setMessage(R.string.vitals_delete_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.deleteVital(item.id) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = adapter
    }

    private fun setupChart() {
        // JavaScript must be enabled, or the evaluateJavascript call to the page's renderChart
        // function would not run.
        webChart.settings.javaScriptEnabled = true
        webChart.webViewClient = object : WebViewClient() {
            // When the page finishes loading, chartReady is set and the chart is drawn once. This
            // catches up on any LiveData values that arrived earlier, when renderChart returned
            // early.
            override fun onPageFinished(view: WebView?, url: String?) {
                chartReady = true
                renderChart()
            }
        }
        webChart.loadUrl("file:///android_asset/vitals_chart.html")
    }

    private fun observe() {
        // One boolean drives both tabs, so any type other than TYPE_BP gets the glucose styling
        // and input block.
        viewModel.currentType.observe(this) { type ->
            val isBp = type == VitalsStore.TYPE_BP
            tabBp.setBackgroundResource(if (isBp) R.drawable.bg_vitals_tab_selected else R.drawable.bg_vitals_tab_unselected)
            tabGlucose.setBackgroundResource(if (isBp) R.drawable.bg_vitals_tab_unselected else R.drawable.bg_vitals_tab_selected)
            tabBp.setTextColor(ContextCompat.getColor(this, if (isBp) R.color.white else R.color.text_gray))
            tabGlucose.setTextColor(ContextCompat.getColor(this, if (isBp) R.color.text_gray else R.color.white))
            inputBp.visibility = if (isBp) View.VISIBLE else View.GONE
            inputGlucose.visibility = if (isBp) View.GONE else View.VISIBLE
            tvChartSubtitle.text = getString(
                R.string.vitals_chart_subtitle,
                getString(if (isBp) R.string.vitals_tab_bp else R.string.vitals_tab_glucose)
            )
            // The chart is redrawn both here and in the history observer, so it follows both a tab
            // switch and a change to the list.
            renderChart()
        }
        viewModel.history.observe(this) { list ->
            adapter.submitList(list)
            // The empty text and the list are always shown the opposite way round: an empty list
            // shows only tvEmpty.
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rvHistory.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            renderChart()
        }
    }

    /** 把当前类型的近 7 天 JSON 交给图表页绘制 */
    private fun renderChart() {
        if (!chartReady) return
        // Before any type has been set, the value is null and the chart falls back to blood
        // pressure.
        val type = viewModel.currentType.value ?: VitalsStore.TYPE_BP
        // The JSON is placed directly into the script as a literal argument and the type is
        // quoted. For example, type "bp" gives renderChart(<json>, 'bp'). The null callback
        // ignores the result.
        webChart.evaluateJavascript("renderChart(${viewModel.buildChartDataJson(type)}, '$type')", null)
    }
}
