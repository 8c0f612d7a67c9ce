/*
 * Lets the caregiver fill in the care recipient's profile: the basic facts ProfileViewActivity
 * shows plus two emergency contacts. Opened with extra_mode_edit = true it starts from the stored
 * profile; otherwise the form starts empty. Saving requires a non-blank name, writes every field
 * trimmed to ProfileStore as one Profile and closes the screen.
 */
package com.solnotro.carerecord.ui.profile

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.ProfileStore

/**
 * 小本子填写页：新建或编辑（extra_mode_edit = true 时回填已有资料）。
 */
class ProfileSetupActivity : AppCompatActivity() {

    /**
     * The fourteen boxes are bound once in bindViews and then read by fill and onSave. Each box
     * maps to one Profile property, so adding a profile field means adding a field here, a line in
     * each of those three methods, and a view in activity_profile_setup.
     */
    private lateinit var etName: EditText
    private lateinit var etAge: EditText
    private lateinit var etGender: EditText
    private lateinit var etBloodType: EditText
    private lateinit var etAddress: EditText
    private lateinit var etHospital: EditText
    private lateinit var etMedicalHistory: EditText
    private lateinit var etAllergies: EditText
    private lateinit var etC1Name: EditText
    private lateinit var etC1Phone: EditText
    private lateinit var etC1Relation: EditText
    private lateinit var etC2Name: EditText
    private lateinit var etC2Phone: EditText
    private lateinit var etC2Relation: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        // bindViews must run before fill, because fill writes into these lateinit fields. Calling
        // fill first would throw UninitializedPropertyAccessException.
        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The extra defaults to false, so a launch without it, or with false, leaves every box
        // empty. Only true loads the stored profile into the form.
        if (intent.getBooleanExtra(EXTRA_MODE_EDIT, false)) fill(ProfileStore.getProfile())
        findViewById<Button>(R.id.btn_save).setOnClickListener { onSave() }
    }

    private fun bindViews() {
        etName = findViewById(R.id.et_name)
        etAge = findViewById(R.id.et_age)
        etGender = findViewById(R.id.et_gender)
        etBloodType = findViewById(R.id.et_blood_type)
        etAddress = findViewById(R.id.et_address)
        etHospital = findViewById(R.id.et_hospital)
        etMedicalHistory = findViewById(R.id.et_medical_history)
        etAllergies = findViewById(R.id.et_allergies)
        etC1Name = findViewById(R.id.et_c1_name)
        etC1Phone = findViewById(R.id.et_c1_phone)
        etC1Relation = findViewById(R.id.et_c1_relation)
        etC2Name = findViewById(R.id.et_c2_name)
        etC2Phone = findViewById(R.id.et_c2_phone)
        etC2Relation = findViewById(R.id.et_c2_relation)
    }

    /** 编辑模式：用已保存的资料回填表单。 */
    private fun fill(p: ProfileStore.Profile) {
        // Each setText copies one stored property into its box unchanged, so the stored values,
        // including empty strings, appear exactly as saved.
        etName.setText(p.name)
        etAge.setText(p.age)
        etGender.setText(p.gender)
        etBloodType.setText(p.bloodType)
        etAddress.setText(p.address)
        etHospital.setText(p.hospital)
        etMedicalHistory.setText(p.medicalHistory)
        etAllergies.setText(p.allergies)
        etC1Name.setText(p.contact1Name)
        etC1Phone.setText(p.contact1Phone)
        etC1Relation.setText(p.contact1Relation)
        etC2Name.setText(p.contact2Name)
        etC2Phone.setText(p.contact2Phone)
        etC2Relation.setText(p.contact2Relation)
    }

    private fun onSave() {
        // The name is trimmed before the check below, so input such as "  " is refused. The
        // trimmed value is also what gets saved.
        val name = etName.text.toString().trim()
        // 姓名为必填：空白时不保存，提示并把焦点移回姓名框。
        if (name.isBlank()) {
            Toast.makeText(this, R.string.profile_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        // Every other field is optional: each is trimmed and kept even when empty, and all
        // fourteen go into one Profile in a single call. In edit mode, clearing a box therefore
        // saves an empty string for that property.
        ProfileStore.saveProfile(
            ProfileStore.Profile(
                name = name,
                age = etAge.text.toString().trim(),
                gender = etGender.text.toString().trim(),
                bloodType = etBloodType.text.toString().trim(),
                address = etAddress.text.toString().trim(),
                hospital = etHospital.text.toString().trim(),
                medicalHistory = etMedicalHistory.text.toString().trim(),
                allergies = etAllergies.text.toString().trim(),
                contact1Name = etC1Name.text.toString().trim(),
                contact1Phone = etC1Phone.text.toString().trim(),
                contact1Relation = etC1Relation.text.toString().trim(),
                contact2Name = etC2Name.text.toString().trim(),
                contact2Phone = etC2Phone.text.toString().trim(),
                contact2Relation = etC2Relation.text.toString().trim(),
            )
        )
        // This point is reached only after a non-blank name has been saved. The blank-name path
        // returns early, so the form stays open for correction.
        Toast.makeText(this, R.string.profile_toast_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        /**
         * Callers put this key on the launching Intent with true to edit the stored profile; any
         * other value opens an empty form.
         */
        const val EXTRA_MODE_EDIT = "extra_mode_edit"
    }
}
