/*
 * The SOS card: shows the emergency facts of the person cared for from ProfileStore (name, blood
 * type, allergies, medical history and the two emergency contacts) and the current medicines from
 * MedicineStore. Tapping a contact that has a phone number opens the dialer with that number
 * (ACTION_DIAL, so nothing is called without the user). An unfilled profile is said so above the
 * card, and a button opens ProfileSetupActivity in edit mode. The card is redrawn in onResume, so
 * it shows the edited profile on return.
 */
package com.solnotro.carerecord.ui.main.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.profile.ProfileSetupActivity
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.ProfileStore

/**
 * 紧急联系卡（SOS）：老人关键信息、紧急联系人（点击拨号）与当前用药。
 */
class EmergencyContactActivity : AppCompatActivity() {

    private lateinit var tvEmpty: TextView
    private lateinit var tvName: TextView
    private lateinit var tvBlood: TextView
    private lateinit var tvAllergies: TextView
    private lateinit var tvMedical: TextView
    private lateinit var tvC1: TextView
    private lateinit var tvC2: TextView
    private lateinit var tvDrugs: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.btn_profile).setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java).putExtra(ProfileSetupActivity.EXTRA_MODE_EDIT, true))
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun bindViews() {
        tvEmpty = findViewById(R.id.tv_empty)
        tvName = findViewById(R.id.tv_name)
        tvBlood = findViewById(R.id.tv_blood)
        tvAllergies = findViewById(R.id.tv_allergies)
        tvMedical = findViewById(R.id.tv_medical)
        tvC1 = findViewById(R.id.tv_c1)
        tvC2 = findViewById(R.id.tv_c2)
        tvDrugs = findViewById(R.id.tv_drugs)
    }

    private fun render() {
        val profile = ProfileStore.getProfile()
        // An unfilled profile is said above the card; the fields below then read 未填写.
        if (ProfileStore.isProfileFilled()) {
            tvEmpty.visibility = View.GONE
        } else {
            tvEmpty.text = "还没有填写老人档案，紧急时这里没有可出示的信息，请先补全。"
            tvEmpty.visibility = View.VISIBLE
        }

        tvName.text = "姓名：${orEmpty(profile.name)}"
        tvBlood.text = "血型：${orEmpty(profile.bloodType)}"
        tvAllergies.text = "过敏：${orEmpty(profile.allergies)}"
        tvMedical.text = "病史：${orEmpty(profile.medicalHistory)}"

        bindContact(tvC1, R.string.emergency_contact_person1,
            profile.contact1Name, profile.contact1Relation, profile.contact1Phone)
        bindContact(tvC2, R.string.emergency_contact_person2,
            profile.contact2Name, profile.contact2Relation, profile.contact2Phone)

        val medicines = MedicineStore.getMedicineList()
        tvDrugs.text = if (medicines.isEmpty()) {
            getString(R.string.emergency_contact_no_drugs)
        } else {
            medicines.joinToString("\n") { "${it.name} ${it.dosage}".trim() }
        }
    }

    /**
     * 联系人一行："姓名（关系） 电话"，空的部分省略，全空为"未填写"；有电话时点击打开拨号盘。
     */
    private fun bindContact(tv: TextView, formatRes: Int, name: String, relation: String, phone: String) {
        val who = name.trim() + if (relation.isBlank()) "" else "（${relation.trim()}）"
        val line = listOf(who, phone.trim()).filter { it.isNotEmpty() }.joinToString(" ")
        tv.text = getString(formatRes, orEmpty(line))
        if (phone.isBlank()) {
            tv.setOnClickListener(null)
        } else {
            tv.setOnClickListener {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.trim()}")))
            }
        }
    }

    private fun orEmpty(value: String): String = value.ifBlank { "未填写" }
}
