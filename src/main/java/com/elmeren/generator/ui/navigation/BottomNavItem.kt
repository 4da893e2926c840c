/*
 * Defines the five bottom navigation destinations as singletons. Each one pairs a route string, a
 * title and an icon. The two backup tabs use the custom icons from BackupTabIcons, and the other
 * three use Material defaults.
 */
package com.elmeren.generator.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, a when expression over these items can be exhaustive without an
 * else branch.
 */
sealed class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    data object CallGenerate : BottomNavItem(
        route = "call",
        title = "通话生成",
        icon = Icons.Default.Phone
    )

    data object CallHistory : BottomNavItem(
        route = "call_history",
        title = "通话备份",
        icon = BackupTabIcons.calls
    )

    data object SmsGenerate : BottomNavItem(
        route = "sms",
        title = "短信生成",
        icon = Icons.Default.Sms
    )

    data object SmsBackup : BottomNavItem(
        route = "sms_backup",
        title = "短信备份",
        icon = BackupTabIcons.sms
    )

    data object Profile : BottomNavItem(
        route = "profile",
        title = "个人中心",
        icon = Icons.Default.Person
    )
}
