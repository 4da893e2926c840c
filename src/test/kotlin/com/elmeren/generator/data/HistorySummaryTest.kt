/*
 * Checks that HistorySummary.from turns a list of call records into direction counts, a connect
 * rate, an average connected duration and duration buckets, and that numberKey joins the +86 and
 * bare forms of one number while keeping empty numbers apart. The call helper builds every record,
 * varying only type, duration and number.
 */
package com.elmeren.generator.data

import android.provider.CallLog.Calls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistorySummaryTest {
    /**
     * The id is set to the duration, so the two empty-number records checked below get different
     * ids, 1 and 2.
     */
    private fun call(type: Int, seconds: Long, number: String = "13800138000") =
        CallHistoryRecord(id = seconds, number = number, name = "", time = 0, seconds = seconds, type = type)

    @Test
    fun countsDirectionsConnectRateAverageAndDurationBuckets() {
        val summary = HistorySummary.from(
            listOf(
                call(Calls.INCOMING_TYPE, 30), call(Calls.INCOMING_TYPE, 31),
                call(Calls.OUTGOING_TYPE, 3_000), call(Calls.OUTGOING_TYPE, 3_001), call(Calls.OUTGOING_TYPE, 0),
                call(Calls.MISSED_TYPE, 0), call(Calls.REJECTED_TYPE, 0),
            )
        )
        // Connected is 4: the four calls with a nonzero duration (30, 31, 3 000 and 3 001 s). The
        // 0-second outgoing call counts as outgoing but not as connected.
        assertEquals(listOf(7, 2, 3, 1, 1, 4), with(summary) { listOf(total, incoming, outgoing, missed, rejected, connected) })
        // 4 of 7 connected rounds to 57 %; 6 062 seconds over 4 connected calls average 1 515.
        assertEquals(57, summary.rate)
        assertEquals(1_515L, summary.average)
        // Upper bounds are inclusive: 30 s is the first bucket, 3 000 s the "30–50 分" one.
        assertEquals(listOf(1, 1, 0, 0, 0, 0, 1, 1), summary.buckets)
        // An empty list must still give rate 0, although its total is zero.
        assertEquals(0, HistorySummary.from(emptyList()).rate)
    }

    @Test
    fun aNumberWithOrWithoutPlus86GroupsTogetherAndUnknownNumbersStayApart() {
        // The +86 prefix and the spaces do not change the key.
        assertEquals(call(1, 1, "+86 138 0013 8000").numberKey, call(1, 1, "13800138000").numberKey)
        assertEquals(false, call(1, 1, "").numberKey == call(1, 2, "").numberKey)
    }
}
