/*
 * Aggregates call history records into per-type counts, the answered count, total talk seconds and
 * a talk-duration histogram. The connection rate and the average duration are worked out from
 * those fields each time they are read.
 */
package com.elmeren.generator.data

import android.provider.CallLog

data class HistorySummary(
    val total: Int,
    val incoming: Int,
    val outgoing: Int,
    val missed: Int,
    val rejected: Int,
    val connected: Int,
    val combinedSeconds: Long,
    val buckets: List<Int>,
) {
    /**
     * Percentage of connected calls, rounded half up by adding total/2 before integer division in
     * Long. Example: 2 of 3 connected gives (200 + 1) / 3 = 67.
     */
    val rate: Int get() = if (total == 0) 0 else ((connected * 100L + total / 2) / total).toInt()

    /**
     * Truncated mean talk time per connected call; 0 when none connected avoids division by zero.
     */
    val average: Long get() = if (connected == 0) 0 else combinedSeconds / connected

    companion object {
        /**
         * Labels are index-aligned with the buckets; there is one more label than bounds, for the
         * overflow bucket.
         */
        val bucketNames = listOf("≤30 秒", "30 秒–1 分", "1–2 分", "2–5 分", "5–10 分", "10–30 分", "30–50 分", ">50 分")

        // Inclusive upper bounds in seconds for each bucket; longer calls go into the last bucket.
        private val bounds = longArrayOf(30, 60, 120, 300, 600, 1_800, 3_000)

        fun from(calls: List<CallHistoryRecord>): HistorySummary {
            val answered = calls.filter(CallHistoryRecord::connected)
            val buckets = IntArray(bucketNames.size)
            // Only connected records are bucketed. A 45 s call first fits bound 60, giving index
            // 1; a 4000 s call fits no bound, so indexOfFirst returns -1 and it goes to the last
            // bucket.
            answered.forEach { record ->
                val index = bounds.indexOfFirst { record.seconds <= it }.let { if (it < 0) buckets.lastIndex else it }
                buckets[index]++
            }
            // The type counts cover all calls, so records of any other type add only to total.
            return HistorySummary(
                total = calls.size,
                incoming = calls.count { it.type == CallLog.Calls.INCOMING_TYPE },
                outgoing = calls.count { it.type == CallLog.Calls.OUTGOING_TYPE },
                missed = calls.count { it.type == CallLog.Calls.MISSED_TYPE },
                rejected = calls.count { it.type == CallLog.Calls.REJECTED_TYPE },
                connected = answered.size,
                combinedSeconds = answered.sumOf(CallHistoryRecord::seconds),
                buckets = buckets.toList(),
            )
        }
    }
}
