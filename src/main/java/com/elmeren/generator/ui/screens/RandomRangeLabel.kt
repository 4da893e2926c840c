/*
 * Shows the random interval range as one colored line built from the shared minimum, maximum and
 * unit states.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elmeren.generator.ui.theme.primaryBlueDark

internal class RandomRangeLabel(
    private val intervalMin: MutableIntState,
    private val intervalMax: MutableIntState,
    private val intervalUnit: MutableState<SmsIntervalUnit>
) {
    @Composable
    operator fun invoke(receiver: RowScope) {
        // Reading all three states here means any change to them recomposes the label; with min 5
        // and max 30 the numbers appear as "5–30", followed by the unit's label.
        Text(
            text = "随机范围  ${intervalMin.intValue}–${intervalMax.intValue} ${intervalUnit.value.label}",
            color = primaryBlueDark,
        )
    }
}
