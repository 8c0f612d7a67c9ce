/*
 * Lists the companion roles. Each pairs a string resource for display with a fixed Chinese label
 * used as the stored value.
 */
package com.solnotro.carerecord.ui.main.schedule

import com.solnotro.carerecord.R

/**
 * 陪伴排班角色。
 */
enum class RoleType(val labelRes: Int, val label: String) {
    /**
     * fromLabel matches these labels exactly, so editing one breaks lookup of values saved with
     * the old text.
     */
    DAUGHTER(R.string.companion_role_daughter, "女儿"),
    SON(R.string.companion_role_son, "儿子"),
    NANNY(R.string.companion_role_nanny, "保姆"),
    NURSE(R.string.companion_role_nurse, "护工"),
    GRANDKID(R.string.companion_role_grandkid, "孙辈");

    companion object {
        /** 从存储的 label 字符串反查 enum——label 不匹配返回 null。 */
        fun fromLabel(label: String): RoleType? =
            values().firstOrNull { it.label == label }
    }
}
