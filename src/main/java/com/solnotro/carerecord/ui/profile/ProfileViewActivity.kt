/*
 * Displays the saved care profile from ProfileStore as read-only text and offers an edit button
 * that opens ProfileSetupActivity in edit mode. onCreate binds the seven TextViews once and then
 * renders them. onResume renders again, so changes saved in the setup screen show when the user
 * comes back. Blank values fall back to a placeholder string, and the medical history and
 * allergies lines keep a label in front of their value.
 */
package com.solnotro.carerecord.ui.profile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore

class ProfileViewActivity : AppCompatActivity() {

    /**
     * These are assigned in bindViews, which must run before render, or the lateinit access
     * throws.
     */
    private lateinit var tvName: TextView
    private lateinit var tvAgeGender: TextView
    private lateinit var tvMedical: TextView
    private lateinit var tvAllergies: TextView
    private lateinit var tvBlood: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvHospital: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)

        bindViews()
        render()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The extra_mode_edit flag is passed as true. This page is not finished, so pressing back
        // from the setup screen returns here and onResume reloads the data.
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            val intent = Intent(this, ProfileSetupActivity::class.java)
                .putExtra(ProfileSetupActivity.EXTRA_MODE_EDIT, true)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun bindViews() {
        tvName = findViewById(R.id.tv_pv_name)
        tvAgeGender = findViewById(R.id.tv_pv_age_gender)
        tvMedical = findViewById(R.id.tv_pv_medical)
        tvAllergies = findViewById(R.id.tv_pv_allergies)
        tvBlood = findViewById(R.id.tv_pv_blood)
        tvAddress = findViewById(R.id.tv_pv_address)
        tvHospital = findViewById(R.id.tv_pv_hospital)
    }

    private fun render() {
        val name = ProfileStore.getName()
        val age = ProfileStore.getAge()
        val gender = ProfileStore.getGender()

        tvName.text = if (name.isBlank()) getString(R.string.profile_view_empty) else name

        tvAgeGender.text = buildAgeGender(age, gender)

        val medical = ProfileStore.getMedicalHistory()
        tvMedical.text = formatLabelValue(getString(R.string.profile_view_label_medical), medical)

        val allergies = ProfileStore.getAllergies()
        tvAllergies.text = formatLabelValue(getString(R.string.profile_view_label_allergies), allergies)

        val blood = ProfileStore.getBloodType()
        tvBlood.text = if (blood.isBlank()) getString(R.string.profile_view_empty) else blood

        val address = ProfileStore.getAddress()
        tvAddress.text = if (address.isBlank()) getString(R.string.profile_view_empty) else address

        val hospital = ProfileStore.getHospital()
        tvHospital.text = if (hospital.isBlank()) getString(R.string.profile_view_empty) else hospital
    }

    /**
     * Only the non-blank parts are kept and joined with a space. Age "30" with gender "X" gives
     * "30岁 X", a blank age with gender "X" gives "X", and both blank give the empty placeholder.
     */
    private fun buildAgeGender(age: String, gender: String): String {
        val parts = listOfNotNull(
            age.takeIf { it.isNotBlank() }?.let { "${it}岁" },
            gender.takeIf { it.isNotBlank() }
        )
        return if (parts.isEmpty()) getString(R.string.profile_view_empty) else parts.joinToString(" ")
    }

    /**
     * Unlike the plain fields, a blank value uses profile_view_empty_value rather than
     * profile_view_empty, and the label stays. For example, label "L" with a blank value gives
     * "L：" followed by that string; the separator is a full-width colon.
     */
    private fun formatLabelValue(label: String, value: String): String {
        val display = if (value.isBlank()) getString(R.string.profile_view_empty_value) else value
        return "$label：$display"
    }
}
