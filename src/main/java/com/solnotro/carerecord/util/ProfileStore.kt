/*
 * Keeps the care recipient's profile as one JSON object in MMKVStore. getProfile reads and parses
 * it on every call; a missing or unparsable value reads as an empty Profile. saveProfile replaces
 * the whole object. The profile counts as filled once the name is not blank.
 */
package com.solnotro.carerecord.util

import com.google.gson.Gson

/**
 * 被照护人小本子（基本信息 + 两位紧急联系人）存储。
 */
object ProfileStore {
    private const val KEY_PROFILE = "profile_data"

    data class Profile(
        val name: String = "",
        val age: String = "",
        val gender: String = "",
        val bloodType: String = "",
        val address: String = "",
        val hospital: String = "",
        val medicalHistory: String = "",
        val allergies: String = "",
        val contact1Name: String = "",
        val contact1Phone: String = "",
        val contact1Relation: String = "",
        val contact2Name: String = "",
        val contact2Phone: String = "",
        val contact2Relation: String = "",
    )

    fun getProfile(): Profile {
        val json = MMKVStore.getString(KEY_PROFILE, "")
        if (json.isBlank()) return Profile()
        return try {
            Gson().fromJson(json, Profile::class.java) ?: Profile()
        } catch (e: Exception) {
            Profile()
        }
    }

    fun saveProfile(profile: Profile) {
        MMKVStore.putString(KEY_PROFILE, Gson().toJson(profile))
    }

    /** 姓名不为空即视为已填写。 */
    fun isProfileFilled(): Boolean = getName().isNotBlank()

    fun getName(): String = getProfile().name

    fun getAge(): String = getProfile().age

    fun getGender(): String = getProfile().gender

    fun getBloodType(): String = getProfile().bloodType

    fun getAddress(): String = getProfile().address

    fun getHospital(): String = getProfile().hospital

    fun getMedicalHistory(): String = getProfile().medicalHistory

    fun getAllergies(): String = getProfile().allergies
}
