/*
 * Records daily wellness in three small forms: a meal (meal and appetite chips, what was eaten,
 * water in ml), sleep (quality chips, hours) and pain (body part chips, a 0-10 level on a seek
 * bar). Every chip group is single choice with its first chip preselected. Blank meal content is
 * refused, and so are water and sleep hours that are not valid numbers in range. Each save adds a
 * record to DietWellnessStore (a meal's water also goes to WaterIntakeStore, so the Home water
 * card counts it) and redraws the recent list from the store.
 */
package com.solnotro.carerecord.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DietWellnessStore
import com.solnotro.carerecord.util.WaterIntakeStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 饮食与身体状况页：饮食、睡眠、疼痛三类记录，并展示最近记录。
 */
class DietWellnessActivity : AppCompatActivity() {

    /**
     * Meal content; it must be non-blank for a meal to save.
     */
    private lateinit var etContent: EditText
    /**
     * Optional water for the meal in ml; blank counts as 0.
     */
    private lateinit var etWater: EditText
    private lateinit var etSleepHours: EditText
    /**
     * Pain level from 0 to 10; onCreate sets the max.
     */
    private lateinit var sbPainLevel: SeekBar
    private lateinit var tvPainLevel: TextView
    private lateinit var llRecentContainer: LinearLayout
    /**
     * Shown only when the store returns no recent records.
     */
    private lateinit var tvRecentEmpty: TextView

    /** 各组 Chip（id 与名称字符串）；每组单选，默认选第一个。 */
    private val mealChips = listOf(
        R.id.chip_meal_breakfast to R.string.diet_meal_breakfast,
        R.id.chip_meal_lunch to R.string.diet_meal_lunch,
        R.id.chip_meal_dinner to R.string.diet_meal_dinner,
        R.id.chip_meal_snack to R.string.diet_meal_snack,
    )
    private val appetiteChips = listOf(
        R.id.chip_appetite_good to R.string.diet_appetite_good,
        R.id.chip_appetite_normal to R.string.diet_appetite_normal,
        R.id.chip_appetite_low to R.string.diet_appetite_low,
        R.id.chip_appetite_refuse to R.string.diet_appetite_refuse,
    )
    private val sleepChips = listOf(
        R.id.chip_sleep_good to R.string.diet_sleep_quality_good,
        R.id.chip_sleep_normal to R.string.diet_sleep_quality_normal,
        R.id.chip_sleep_poor to R.string.diet_sleep_quality_poor,
        R.id.chip_sleep_insomnia to R.string.diet_sleep_quality_insomnia,
    )
    private val partChips = listOf(
        R.id.chip_part_head to R.string.diet_pain_part_head,
        R.id.chip_part_neck to R.string.diet_pain_part_neck,
        R.id.chip_part_back to R.string.diet_pain_part_back,
        R.id.chip_part_joint to R.string.diet_pain_part_joint,
        R.id.chip_part_abdomen to R.string.diet_pain_part_abdomen,
        R.id.chip_part_other to R.string.diet_pain_part_other,
    )

    /**
     * Display text of each group's chosen chip; bindChipGroup sets it during onCreate, so each
     * holds its first chip's text before any tap.
     */
    private var selectedMeal = ""
    private var selectedAppetite = ""
    private var selectedSleep = ""
    private var selectedPart = ""

    /**
     * Time label for the recent list, e.g. a record made on 5 March at 14:07 shows 03-05 14:07; it
     * uses the device's default locale.
     */
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_wellness)

        bindViews()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // Each group gets its own callback, so a tap in one group changes only that group's field.
        bindChipGroup(mealChips) { selectedMeal = it }
        bindChipGroup(appetiteChips) { selectedAppetite = it }
        bindChipGroup(sleepChips) { selectedSleep = it }
        bindChipGroup(partChips) { selectedPart = it }

        // Set before the label is drawn, so progress stays within 0 to 10 from the start.
        sbPainLevel.max = 10
        tvPainLevel.text = getString(R.string.diet_pain_level_format, sbPainLevel.progress)
        sbPainLevel.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires for user drags and for changes made in code alike, keeping the label in
                // step with the bar.
                tvPainLevel.text = getString(R.string.diet_pain_level_format, progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.btn_save_diet).setOnClickListener { onSaveDiet() }
        findViewById<Button>(R.id.btn_save_sleep).setOnClickListener { onSaveSleep() }
        findViewById<Button>(R.id.btn_save_pain).setOnClickListener { onSavePain() }

        renderRecent()
    }

    private fun bindViews() {
        etContent = findViewById(R.id.et_diet_content)
        etWater = findViewById(R.id.et_diet_water)
        etSleepHours = findViewById(R.id.et_sleep_hours)
        sbPainLevel = findViewById(R.id.sb_pain_level)
        tvPainLevel = findViewById(R.id.tv_pain_level)
        llRecentContainer = findViewById(R.id.ll_recent_container)
        tvRecentEmpty = findViewById(R.id.tv_recent_empty)
    }

    /** 单选 Chip 组：点中的高亮，其余恢复；先选中第一个。 */
    private fun bindChipGroup(chips: List<Pair<Int, Int>>, onSelected: (String) -> Unit) {
        // The views are looked up once; their order matches chips, so one index picks both the
        // view and its name.
        val views = chips.map { findViewById<TextView>(it.first) }
        val select = { index: Int ->
            views.forEachIndexed { i, view ->
                val selected = i == index
                view.setBackgroundResource(
                    if (selected) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected
                )
                view.setTextColor(ContextCompat.getColor(this, if (selected) R.color.white else R.color.text_dark))
            }
            onSelected(getString(chips[index].second))
        }
        // Each chip's click passes its index; the select(0) call below then marks the first chip
        // and reports its name.
        views.forEachIndexed { i, view -> view.setOnClickListener { select(i) } }
        select(0)
    }

    private fun onSaveDiet() {
        val content = etContent.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            etContent.requestFocus()
            return
        }
        // Water may be left blank (no water with this meal); otherwise a whole number of 0-3000 ml.
        val waterText = etWater.text.toString().trim()
        // Examples: blank gives 0 and "250" gives 250; "2.5" and "abc" give null and are refused,
        // and so is "3500".
        val water = if (waterText.isEmpty()) 0 else waterText.toIntOrNull()
        if (water == null || water !in 0..3000) {
            Toast.makeText(this, R.string.diet_water_invalid, Toast.LENGTH_SHORT).show()
            etWater.requestFocus()
            return
        }
        // The record keeps the water amount even when it is 0; only a positive amount is also
        // added to WaterIntakeStore below.
        DietWellnessStore.add(
            DietWellnessStore.WellnessRecord(
                type = DietWellnessStore.TYPE_DIET,
                meal = selectedMeal,
                appetite = selectedAppetite,
                content = content,
                waterMl = water
            )
        )
        // Skipped at 0, so a meal without water adds nothing to the water store.
        if (water > 0) WaterIntakeStore.addWater(water)
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        etContent.setText("")
        // Chips keep their selection after saving; only the two text fields are cleared.
        etWater.setText("")
        renderRecent()
    }

    private fun onSaveSleep() {
        // Hours must be a number above 0 and at most 24.
        val hours = etSleepHours.text.toString().trim().toFloatOrNull()
        if (hours == null || hours <= 0f || hours > 24f) {
            Toast.makeText(this, R.string.diet_sleep_invalid, Toast.LENGTH_SHORT).show()
            etSleepHours.requestFocus()
            return
        }
        DietWellnessStore.add(
            DietWellnessStore.WellnessRecord(
                type = DietWellnessStore.TYPE_SLEEP,
                sleepQuality = selectedSleep,
                sleepHours = hours
            )
        )
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        etSleepHours.setText("")
        renderRecent()
    }

    private fun onSavePain() {
        // Pain has no checks: the chosen part and the bar's current value are always saved, and
        // the bar keeps its value afterward.
        DietWellnessStore.add(
            DietWellnessStore.WellnessRecord(
                type = DietWellnessStore.TYPE_PAIN,
                painPart = selectedPart,
                painLevel = sbPainLevel.progress
            )
        )
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        renderRecent()
    }

    /** 从 DietWellnessStore 渲染最近 10 条记录。 */
    private fun renderRecent() {
        // Only the 10 records the store returns are shown.
        val records = DietWellnessStore.getRecent(10)
        llRecentContainer.removeAllViews()
        // With an empty list the loop below adds nothing, so only the empty text shows.
        tvRecentEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE

        for (record in records) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_diet_recent, llRecentContainer, false)
            // Title and subtitle come as a Pair; the else branch covers pain and any other type
            // value.
            val (title, subtitle) = when (record.type) {
                // For a meal, the water suffix with the amount in ml is added to the content only
                // when waterMl is above 0.
                DietWellnessStore.TYPE_DIET ->
                    getString(R.string.diet_recent_format, record.meal, record.appetite) to
                        record.content + if (record.waterMl > 0) " · 饮水 ${record.waterMl} ml" else ""
                // Sleep hours print without a trailing ".0": 8.0 shows as 8, while 7.5 stays 7.5.
                DietWellnessStore.TYPE_SLEEP ->
                    getString(R.string.diet_recent_format, getString(R.string.diet_section_sleep), record.sleepQuality) to
                        "睡眠 ${record.sleepHours.toString().removeSuffix(".0")} 小时"
                else ->
                    getString(R.string.diet_recent_format, getString(R.string.diet_section_pain), record.painPart) to
                        getString(R.string.diet_pain_level_format, record.painLevel)
            }
            row.findViewById<TextView>(R.id.tv_recent_title).text = title
            row.findViewById<TextView>(R.id.tv_recent_subtitle).text = subtitle
            // createdAt is read as epoch milliseconds.
            row.findViewById<TextView>(R.id.tv_recent_time).text = timeFormat.format(Date(record.createdAt))
            llRecentContainer.addView(row)
        }
    }
}
