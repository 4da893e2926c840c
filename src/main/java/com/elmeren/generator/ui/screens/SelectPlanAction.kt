/*
 * Writes the captured plan's id into the shared selected-plan state, replacing any earlier
 * selection.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectPlanAction(
    private val plan: MembershipPlan,
    private val selectedPlanId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedPlanId.value = plan.id
    }
}
