/*
 * Maps an index to a label: for REPEAT, 0 gives "不重复" and n gives "n次"; every other picker gives
 * "n分钟".
 */
package com.elmeren.generator.ui.screens

internal class CallGapPickerLabel(
    private val picker: CallGapPicker,
) : (Int) -> String {
    override fun invoke(idx: Int): String = when {
        picker == CallGapPicker.REPEAT && idx == 0 -> "不重复"
        picker == CallGapPicker.REPEAT -> "${idx}次"
        else -> "${idx}分钟"
    }
}
