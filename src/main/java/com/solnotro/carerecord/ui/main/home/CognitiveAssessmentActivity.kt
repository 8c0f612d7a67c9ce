/*
 * Cognitive self-check over CognitiveAssessmentStore. One item_cognitive_question row is inflated
 * per catalog question; the ticked ids live in this screen (kept across a recreation; the boxes
 * themselves save no state, as they all share one id), and every tick redraws the count and the
 * level the store gives for it. Saving stores a record with the ticked ids, count and level,
 * then redraws the latest-result card (score, level, suggestion and saved time) from the store.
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
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.CognitiveAssessmentStore

/**
 * 认知状态自评页。
 */
class CognitiveAssessmentActivity : AppCompatActivity() {

    private lateinit var llQuestions: LinearLayout
    private lateinit var tvScore: TextView
    private lateinit var tvLevelBadge: TextView
    /**
     * Card for the latest stored result; hidden while the store has none.
     */
    private lateinit var cardSavedResult: View
    private lateinit var tvSavedScore: TextView
    private lateinit var tvSavedLevel: TextView
    private lateinit var tvSavedSuggestion: TextView
    private lateinit var tvSavedTime: TextView

    /** 当前勾选的题目 id。 */
    private val checkedIds = mutableSetOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)
        // Restored before renderQuestions, so each rebuilt box starts from the saved ticks.
        savedInstanceState?.getIntArray(KEY_CHECKED_IDS)?.let { checkedIds.addAll(it.toList()) }

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_submit).setOnClickListener { onSave() }
        renderQuestions()
        renderScore()
        renderSavedResult()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id set is saved; onCreate rebuilds the rows from it.
        outState.putIntArray(KEY_CHECKED_IDS, checkedIds.toIntArray())
    }

    private fun bindViews() {
        llQuestions = findViewById(R.id.ll_questions_container)
        tvScore = findViewById(R.id.tv_score)
        tvLevelBadge = findViewById(R.id.tv_level_badge)
        cardSavedResult = findViewById(R.id.card_saved_result)
        tvSavedScore = findViewById(R.id.tv_saved_score)
        tvSavedLevel = findViewById(R.id.tv_saved_level)
        tvSavedSuggestion = findViewById(R.id.tv_saved_suggestion)
        tvSavedTime = findViewById(R.id.tv_saved_time)
    }

    private fun renderQuestions() {
        llQuestions.removeAllViews()
        for (question in CognitiveAssessmentStore.QUESTIONS) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_cognitive_question, llQuestions, false)
            row.findViewById<TextView>(R.id.tv_q_title).setText(question.titleRes)
            val checkBox = row.findViewById<CheckBox>(R.id.checkbox)
            // Set before the listener is attached, so restoring a tick does not run the handler.
            checkBox.isChecked = question.id in checkedIds
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checkedIds.add(question.id) else checkedIds.remove(question.id)
                renderScore()
            }
            // A tap anywhere on the row toggles the box, which fires the listener above.
            row.setOnClickListener { checkBox.toggle() }
            llQuestions.addView(row)
        }
    }

    private fun renderScore() {
        // The score is the tick count, e.g. 3 ticked questions show 3 followed by the suffix
        // string.
        tvScore.text = "${checkedIds.size}${getString(R.string.cognitive_score_suffix)}"
        tvLevelBadge.text = getString(
            R.string.cognitive_level,
            CognitiveAssessmentStore.getLevelByCount(checkedIds.size)
        )
    }

    private fun onSave() {
        // Saving is allowed with no ticks; the record then has a score of 0.
        val count = checkedIds.size
        // toSet makes a copy, so later ticks on this screen do not alter the saved record; the
        // level comes from computeLevel on the same count.
        CognitiveAssessmentStore.saveAssessment(
            CognitiveAssessmentStore.CognitiveAssessment(
                checkedIds = checkedIds.toSet(),
                totalScore = count,
                level = CognitiveAssessmentStore.computeLevel(count)
            )
        )
        Toast.makeText(this, R.string.cognitive_toast_submitted, Toast.LENGTH_SHORT).show()
        // Only the saved card is redrawn; the ticks stay in place for another save.
        renderSavedResult()
    }

    private fun renderSavedResult() {
        val latest = CognitiveAssessmentStore.getLatestAssessment()
        if (latest == null) {
            cardSavedResult.visibility = View.GONE
            return
        }
        cardSavedResult.visibility = View.VISIBLE
        tvSavedScore.text = getString(R.string.cognitive_saved_card_score, latest.totalScore)
        tvSavedLevel.text = getString(R.string.cognitive_saved_level_label, latest.level)
        // The level text stored with the record picks the suggestion, and any level other than the
        // two matched strings gets the good one.
        tvSavedSuggestion.setText(
            when (latest.level) {
                "明显下降" -> R.string.cognitive_suggestion_obvious
                "轻度下降" -> R.string.cognitive_suggestion_mild
                else -> R.string.cognitive_suggestion_good
            }
        )
        tvSavedTime.text = getString(
            R.string.cognitive_saved_card_time,
            CognitiveAssessmentStore.formatSavedTime(latest.createdAt)
        )
    }

    companion object {
        /**
         * Bundle key for the ticked ids across a recreation.
         */
        private const val KEY_CHECKED_IDS = "checked_ids"
    }
}
