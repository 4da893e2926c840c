/*
 * Carries one plan's id and its display text, and the original price label may be null.
 */
package com.elmeren.generator.ui.screens

internal data class MembershipPlan(
    val id: String,
    val title: String,
    val priceLabel: String,
    val originalPriceLabel: String?,
    val lifetime: Boolean,
    val description: String,
    val subtitle: String
)
