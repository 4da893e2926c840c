/*
 * Yields a call history record's id as an Any-typed key.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.CallHistoryRecord

private object RecordIdSelector : (CallHistoryRecord) -> Any {
    override fun invoke(it: CallHistoryRecord) = it.id
}
