package com.elmeren.generator.ui.navigation

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavDestination
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.textSecondary

/**
 * One tab per item, the current destination's selected. The profile tab carries the count of
 * unread feedback replies while it is above zero.
 */
@Composable
fun BottomBar(
    items: List<BottomNavItem>,
    currentDestination: NavDestination?,
    feedbackUnreadCount: Int,
    onClick: (BottomNavItem) -> Unit
) {
    NavigationBar(containerColor = Color.White) {
        items.forEach { item ->
            NavigationBarItem(
                selected = currentDestination?.route == item.route,
                onClick = { onClick(item) },
                icon = {
                    if (item == BottomNavItem.Profile && feedbackUnreadCount > 0) {
                        BadgedBox(badge = { Badge { Text(feedbackUnreadCount.toString()) } }) {
                            Icon(item.icon, contentDescription = null)
                        }
                    } else {
                        Icon(item.icon, contentDescription = null)
                    }
                },
                label = { Text(item.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primaryBlue,
                    selectedTextColor = primaryBlue,
                    indicatorColor = primaryBlue.copy(alpha = 0.12f),
                    unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary
                )
            )
        }
    }
}
