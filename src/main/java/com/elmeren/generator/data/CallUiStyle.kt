/*
 * Lists the selectable call screen styles with the ids they are stored under and their display
 * labels. AUTO resolves to a concrete style from the device brand and then the manufacturer, and
 * an unknown id falls back to AUTO.
 */
package com.elmeren.generator.data

import android.os.Build

enum class CallUiStyle(val id: String, val label: String) {
    AUTO("auto", "跟随手机品牌"),
    HUAWEI("huawei", "华为通话界面"),
    OPPO("oppo", "OPPO 通话界面"),
    VIVO("vivo", "vivo 通话界面"),
    XIAOMI("xiaomi", "小米通话界面"),
    WECHAT("wx", "微信通话界面"),
    SAMSUNG("samsung", "三星通话界面");

    /**
     * For example, brand "Redmi " is trimmed and lowercased to "redmi", which gives XIAOMI. When
     * neither brand nor manufacturer matches, HUAWEI is returned.
     */
    fun resolved(
        brand: String = Build.BRAND,
        manufacturer: String = Build.MANUFACTURER,
    ): CallUiStyle {
        if (this != AUTO) return this
        return sequenceOf(brand, manufacturer).firstNotNullOfOrNull { raw ->
            when (raw.trim().lowercase()) {
                "huawei", "honor" -> HUAWEI
                "xiaomi", "redmi", "poco" -> XIAOMI
                "oppo", "oneplus", "realme" -> OPPO
                "vivo", "iqoo" -> VIVO
                "samsung" -> SAMSUNG
                else -> null
            }
        } ?: HUAWEI
    }

    companion object {
        fun fromId(id: String?): CallUiStyle =
            entries.firstOrNull { it.id == id } ?: AUTO
    }
}
