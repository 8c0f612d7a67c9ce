/*
 * Holds the vitals screen state: the selected type ("bp" or "glucose"), seven-day maps for both
 * types, and the history list for the selected type. All of it is read synchronously from
 * VitalsStore. loadAll refreshes everything. addVital and deleteVital write to the store and then
 * reload, so observers see the store's state after each change. setType reloads only the history.
 * buildChartDataJson reads the cached maps, so it returns "[]" until loadAll has run.
 */
package com.solnotro.carerecord.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.solnotro.carerecord.util.VitalsStore

/**
 * ViewModel：管理体征记录页面数据
 */
class VitalsRecordViewModel : ViewModel() {

    private val _currentType = MutableLiveData(VitalsStore.TYPE_BP)
    val currentType: LiveData<String> = _currentType

    private val _last7DaysBp = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysBp: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysBp

    private val _last7DaysGlucose = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysGlucose: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysGlucose

    private val _history = MutableLiveData<List<VitalsStore.VitalItem>>(emptyList())
    val history: LiveData<List<VitalsStore.VitalItem>> = _history

    fun loadAll() {
        _last7DaysBp.value = VitalsStore.getLast7DaysByType(VitalsStore.TYPE_BP)
        _last7DaysGlucose.value = VitalsStore.getLast7DaysByType(VitalsStore.TYPE_GLUCOSE)
        loadHistory()
    }

    private fun loadHistory() {
        // Falls back to "bp" if the LiveData somehow holds null.
        val type = _currentType.value ?: VitalsStore.TYPE_BP
        _history.value = VitalsStore.getHistoryByType(type)
    }

    fun setType(type: String) {
        // Re-selecting the current type is ignored, which avoids a redundant store read and a
        // history re-emit.
        if (_currentType.value == type) return
        _currentType.value = type
        loadHistory()
    }

    fun addVital(item: VitalsStore.VitalItem) {
        VitalsStore.addVital(item)
        loadAll()
    }

    fun deleteVital(id: String) {
        VitalsStore.deleteVital(id)
        loadAll()
    }

    /**
     * 将近7天数据转换为 JSON 格式
     */
    fun buildChartDataJson(type: String): String {
        // Any type other than "bp" reads the glucose map.
        val source = if (type == VitalsStore.TYPE_BP) _last7DaysBp.value else _last7DaysGlucose.value
        val list = source?.map { (dateStr, item) ->
            val label = dateStr.takeLast(5)
            // Days with no reading still produce an entry, with null values. This keeps one point
            // per day in the same order as the map.
            if (item == null) {
                mapOf("date" to label, "sys" to null, "dia" to null, "glucose" to null)
            } else {
                mapOf("date" to label, "sys" to item.systolic, "dia" to item.diastolic, "glucose" to item.glucose)
            }
        } ?: emptyList()
        return Gson().toJson(list)
    }
}
