/*
 * Builds the plain-text summary a caregiver shows a doctor: the profile's basic facts, medical
 * history and allergies, the current medicine list with periods, the latest blood pressure and
 * glucose readings and the emergency contacts. Blank profile fields read as 未填写, so every line
 * is always present.
 */
package com.solnotro.carerecord.util

/**
 * 就医摘要文本生成（纯文本）。
 */
object MedicalSummaryBuilder {

    private const val EMPTY = "未填写"

    fun build(): String {
        val p = ProfileStore.getProfile()
        val sb = StringBuilder()
        sb.append("就医摘要（").append(DateUtil.cnFullDate()).append("）\n")

        sb.append("\n【基本信息】\n")
        sb.append("姓名：").append(p.name.ifBlank { EMPTY }).append('\n')
        sb.append("年龄：").append(if (p.age.isBlank()) EMPTY else "${p.age}岁").append('\n')
        sb.append("性别：").append(p.gender.ifBlank { EMPTY }).append('\n')
        sb.append("血型：").append(p.bloodType.ifBlank { EMPTY }).append('\n')
        sb.append("常去医院：").append(p.hospital.ifBlank { EMPTY }).append('\n')

        sb.append("\n【既往病史】\n").append(p.medicalHistory.ifBlank { EMPTY }).append('\n')
        sb.append("\n【过敏史】\n").append(p.allergies.ifBlank { EMPTY }).append('\n')

        sb.append("\n【当前用药】\n")
        val medicines = MedicineStore.getMedicineList()
        if (medicines.isEmpty()) {
            sb.append("暂未登记药物\n")
        } else {
            medicines.forEach { m ->
                val periods = MedicineStore.scheduledPeriods(m).joinToString("、")
                sb.append("· ").append(m.name)
                if (m.dosage.isNotBlank()) sb.append(' ').append(m.dosage)
                if (periods.isNotEmpty()) sb.append("（").append(periods).append("）")
                if (m.notes.isNotBlank()) sb.append("，").append(m.notes)
                sb.append('\n')
            }
        }

        sb.append("\n【近期体征】\n")
        val bp = VitalsStore.getHistoryByType(VitalsStore.TYPE_BP)
            .firstOrNull { it.systolic != null && it.diastolic != null }
        val glucose = VitalsStore.getHistoryByType(VitalsStore.TYPE_GLUCOSE).firstOrNull { it.glucose != null }
        sb.append("血压：").append(
            if (bp == null) "暂无记录" else "${bp.systolic}/${bp.diastolic} mmHg（${DateUtil.shortDate(bp.createdAt)}）"
        ).append('\n')
        sb.append("血糖：").append(
            if (glucose == null) "暂无记录" else "${glucose.glucose} mmol/L（${DateUtil.shortDate(glucose.createdAt)}）"
        ).append('\n')

        sb.append("\n【紧急联系人】\n")
        val contacts = listOf(
            Triple(p.contact1Name, p.contact1Relation, p.contact1Phone),
            Triple(p.contact2Name, p.contact2Relation, p.contact2Phone),
        ).filter { it.first.isNotBlank() || it.third.isNotBlank() }
        if (contacts.isEmpty()) {
            sb.append(EMPTY)
        } else {
            sb.append(contacts.joinToString("\n") { (name, relation, phone) ->
                buildString {
                    append(name.ifBlank { EMPTY })
                    if (relation.isNotBlank()) append("（").append(relation).append("）")
                    if (phone.isNotBlank()) append(" ").append(phone)
                }
            })
        }
        return sb.toString()
    }
}
