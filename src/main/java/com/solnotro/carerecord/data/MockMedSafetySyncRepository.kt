/*
 * Simulates syncing a medication safety report. After a short suspend delay, it builds a dated
 * receipt id and saves the report and receipt locally through MedSafetyStore. It then returns a
 * result with a summary badge.
 */
package com.solnotro.carerecord.data

import com.solnotro.carerecord.domain.MedicationSafetyEngine
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.MedSafetyStore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.delay

object MockMedSafetySyncRepository {
    private val sequence = AtomicInteger(1000)

    data class SyncResult(
        val receiptId: String,
        val syncedAt: Long,
        val badgeText: String
    )

    /**
     * 模拟同步「服药 × 时段 × 强提醒」清单：延时后生成回执号，并把报告与回执保存到本地。
     */
    suspend fun syncSafetyChecklist(
        report: MedicationSafetyEngine.SafetyReport,
        confirmedPeriodCount: Int,
        feedbackCount: Int
    ): SyncResult {
        delay(430)

        val date = DateUtil.todayKey()
        // Example: the first call gives 1001 plus a random value in 100..898, say 500, so 1501 %
        // 9000 + 1000 = 2501. The suffix stays within 1000..9999.
        val receiptId = "MED-$date-${(sequence.incrementAndGet() + Random.nextInt(100, 899)) % 9000 + 1000}"
        val syncedAt = System.currentTimeMillis()
        MedSafetyStore.saveLatestReport(report)
        MedSafetyStore.saveSyncReceipt(receiptId, syncedAt)

        return SyncResult(
            receiptId = receiptId,
            syncedAt = syncedAt,
            badgeText = "已本地保存 · 模拟云端已同步（$receiptId · $confirmedPeriodCount/4 时段 · $feedbackCount 条反馈）"
        )
    }
}
