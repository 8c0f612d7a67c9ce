/*
 * Fall-risk checklist over FallAssessmentViewModel. One item_fall_question row is inflated per
 * FallAssessmentStore question; ticking a row goes to the ViewModel, whose LiveData drives the
 * live score and risk badge. Submitting saves the assessment through the ViewModel and redraws the
 * saved-result card from the store's latest record; when today already has an assessment, the
 * card shows it on opening and the submit button says so.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.FallAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 跌倒风险评估页。
 */
class FallAssessmentActivity : AppCompatActivity() {

    /**
     * The ViewModel is scoped to this activity, so ticked questions and the score survive a
     * rotation; renderQuestions reads checkedIds back when the activity is recreated.
     */
    private val viewModel: FallAssessmentViewModel by viewModels()

    private lateinit var llQuestions: LinearLayout
    private lateinit var tvScore: TextView
    private lateinit var tvRiskBadge: TextView
    private lateinit var btnSubmit: TextView
    private lateinit var cardSavedResult: View
    private lateinit var tvSavedScore: TextView
    private lateinit var tvSavedLevel: TextView
    private lateinit var tvSavedSuggestion: TextView
    private lateinit var tvSavedTime: TextView

    /**
     * Formats the saved record's createdAt, which is passed to Date(Long) and so is read as epoch
     * milliseconds; it is used only from renderSavedResult on the main thread.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)

        // bindViews must run first: renderQuestions, the observers and renderSavedResult all touch
        // lateinit views and would throw if they were not assigned.
        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        renderQuestions()
        observeViewModel()
        btnSubmit.setOnClickListener { onSubmit() }
        renderSavedResult()
    }

    private fun bindViews() {
        llQuestions = findViewById(R.id.ll_questions_container)
        tvScore = findViewById(R.id.tv_score)
        tvRiskBadge = findViewById(R.id.tv_risk_badge)
        btnSubmit = findViewById(R.id.btn_submit)
        cardSavedResult = findViewById(R.id.card_saved_result)
        tvSavedScore = findViewById(R.id.tv_saved_score)
        tvSavedLevel = findViewById(R.id.tv_saved_level)
        tvSavedSuggestion = findViewById(R.id.tv_saved_suggestion)
        tvSavedTime = findViewById(R.id.tv_saved_time)
    }

    /** 每题一行；点整行或勾选框都同步到 ViewModel。 */
    private fun renderQuestions() {
        // Clearing first means a repeat call rebuilds the rows rather than adding a second copy.
        llQuestions.removeAllViews()
        // A null value, before any tick has been recorded, becomes an empty collection, so every
        // box starts unticked.
        val checked = viewModel.checkedIds.value.orEmpty()
        for (question in viewModel.questions) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_fall_question, llQuestions, false)
            row.findViewById<TextView>(R.id.tv_q_title).setText(question.titleRes)
            val checkBox = row.findViewById<CheckBox>(R.id.checkbox)
            // The initial state is set before the listener is attached, so restoring a tick does
            // not call setChecked again.
            checkBox.isChecked = question.id in checked
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                viewModel.setChecked(question.id, isChecked)
            }
            // toggle() fires the checkbox listener, so a tap on the row and a tap on the box both
            // reach the ViewModel the same way.
            row.setOnClickListener { checkBox.toggle() }
            llQuestions.addView(row)
        }
    }

    private fun observeViewModel() {
        // LiveData delivers its current value once the activity starts, so the score and badge are
        // filled right after creation, not only after the first tick.
        viewModel.totalScore.observe(this) { score ->
            tvScore.text = "$score${getString(R.string.fall_score_suffix)}"
        }
        viewModel.riskLevel.observe(this) { level ->
            tvRiskBadge.text = getString(R.string.fall_risk_level, level)
            tvRiskBadge.setBackgroundResource(riskBackground(level))
        }
    }

    private fun onSubmit() {
        // renderSavedResult reads the store right after submit, so the card shows whatever the
        // store holds as its latest record at that moment.
        viewModel.submit()
        Toast.makeText(this, R.string.fall_toast_submitted, Toast.LENGTH_SHORT).show()
        renderSavedResult()
    }

    /** 最近一次评估结果卡；今天已评估时提交按钮提示可重新评估。 */
    private fun renderSavedResult() {
        // The button text is set before the null check, so it is updated even when no assessment
        // has been saved yet.
        btnSubmit.setText(if (viewModel.isAssessedToday()) R.string.fall_already_done else R.string.fall_submit_btn)
        val latest = FallAssessmentStore.getLatestAssessment()
        if (latest == null) {
            cardSavedResult.visibility = View.GONE
            return
        }
        cardSavedResult.visibility = View.VISIBLE
        tvSavedScore.text = getString(R.string.fall_saved_card_score, latest.totalScore)
        tvSavedLevel.text = getString(R.string.fall_risk_level, latest.riskLevel)
        // Only the exact strings for high and medium risk are matched; any other level, including
        // an unknown one, gets the low-risk suggestion.
        tvSavedSuggestion.setText(
            when (latest.riskLevel) {
                "高危" -> R.string.fall_suggestion_high
                "中危" -> R.string.fall_suggestion_mid
                else -> R.string.fall_suggestion_low
            }
        )
        // A createdAt of 0 would show as the epoch start in the device's time zone.
        tvSavedTime.text = getString(R.string.fall_saved_card_time, dateFormat.format(Date(latest.createdAt)))
    }

    /**
     * This uses the same fallback as the suggestion: any level that is not high or medium gets the
     * low-risk background.
     */
    private fun riskBackground(level: String): Int = when (level) {
        "高危" -> R.drawable.bg_risk_high
        "中危" -> R.drawable.bg_risk_mid
        else -> R.drawable.bg_risk_low
    }
}
