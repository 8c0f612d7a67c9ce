/*
 * The medical summary carries the profile, allergies, medicines and the latest vitals.
 */
package com.solnotro.carerecord.util

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MedicalSummaryBuilderTest {

    @Test
    fun summaryHoldsProfileMedicinesAndVitals() {
        // Three stores are filled before building: the profile, one evening medicine and one
        // glucose reading.
        ProfileStore.saveProfile(ProfileStore.Profile(name = "王奶奶", age = "82", allergies = "青霉素"))
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "二甲双胍", dosage = "1片", periodEvening = true))
        VitalsStore.addVital(VitalsStore.VitalItem(type = VitalsStore.TYPE_GLUCOSE, glucose = 6.1f))

        // build() takes no arguments, so the summary comes from the stores filled above.
        val summary = MedicalSummaryBuilder.build()

        assertTrue(summary, summary.contains("王奶奶"))
        assertTrue(summary, summary.contains("82岁"))
        assertTrue(summary, summary.contains("青霉素"))
        // The medicine line joins name and dosage with a space and adds the evening period in
        // full-width brackets.
        assertTrue(summary, summary.contains("二甲双胍 1片（晚间）"))
        // The glucose reading of 6.1f appears with one decimal and the mmol/L unit.
        assertTrue(summary, summary.contains("6.1 mmol/L"))
    }
}
