/*
 * Holds one task's title and icon resource ids and whether it is checked.
 */
package com.solnotro.carerecord.ui.main.home

data class TaskBean(
    val titleRes: Int,
    val iconRes: Int,
    val isChecked: Boolean = false
)
