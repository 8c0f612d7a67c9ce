/*
 * Holds the state of a fall-risk checklist: which question ids are ticked, the running score and
 * the risk level derived from it. toggleChecked and setChecked both edit the id set and then call
 * recalculateScore, so totalScore and riskLevel always follow the set. submit snapshots the set
 * into a FallAssessmentStore record.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solnotro.carerecord.util.FallAssessmentStore

class FallAssessmentViewModel : ViewModel() {

    /** 全部题目列表（不可变） */
    val questions: List<FallAssessmentStore.Question> = FallAssessmentStore.QUESTIONS

    /** 当前勾选的题目 id 集合 */
    private val _checkedIds = MutableLiveData<MutableSet<Int>>(mutableSetOf())
    val checkedIds: LiveData<MutableSet<Int>> = _checkedIds

    /** 当前总分 */
    private val _totalScore = MutableLiveData(0)
    val totalScore: LiveData<Int> = _totalScore

    /** 当前风险等级 */
    private val _riskLevel = MutableLiveData("低危")
    val riskLevel: LiveData<String> = _riskLevel

    /** 切换题目勾选状态 */
    fun toggleChecked(questionId: Int) {
        // The existing set is edited in place and then reassigned, so observers of checkedIds are
        // notified even though the reference is unchanged.
        val current = _checkedIds.value ?: mutableSetOf()
        if (current.contains(questionId)) {
            current.remove(questionId)
        } else {
            current.add(questionId)
        }
        _checkedIds.value = current
        recalculateScore()
    }

    /** 统一设置勾选状态 */
    fun setChecked(questionId: Int, checked: Boolean) {
        val current = _checkedIds.value ?: mutableSetOf()
        if (checked) {
            current.add(questionId)
        } else {
            current.remove(questionId)
        }
        _checkedIds.value = current
        recalculateScore()
    }

    /** 重新计算总分与风险等级 */
    private fun recalculateScore() {
        // The score is the count of ticked ids, one point each: ticking ids 2, 5 and 7 gives 3,
        // which is also what computeRiskLevel receives.
        val total = (_checkedIds.value ?: emptySet()).size
        _totalScore.value = total
        _riskLevel.value = FallAssessmentStore.computeRiskLevel(total)
    }

    /** 提交评估：生成评估记录并保存 */
    fun submit() {
        // toSet copies the ids, so later toggles do not alter the saved record.
        val checked = _checkedIds.value?.toSet() ?: emptySet()
        val score = checked.size
        val riskLevel = FallAssessmentStore.computeRiskLevel(score)
        val assessment = FallAssessmentStore.FallAssessment(
            checkedIds = checked,
            totalScore = score,
            riskLevel = riskLevel
        )
        FallAssessmentStore.saveAssessment(assessment)
    }

    /** 今天是否已评估 */
    fun isAssessedToday(): Boolean {
        return FallAssessmentStore.isAssessedToday()
    }
}
