/*
 * An immutable display record that pairs an icon with a title and a description.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class MembershipBenefit(
    val icon: ImageVector,
    val title: String,
    val description: String
)
