/*
 * Lays out the times and durations of a batch of call records. Several contacts give one record
 * each, ignoring repeatCount; one contact is repeated repeatCount + 1 times; an empty list yields
 * nothing.
 */
package com.elmeren.generator.data

fun planCallRecords(
    contacts: List<BatchContact>,
    firstTimeMillis: Long,
    repeatCount: Int,
    answered: Boolean,
    nextDurationSeconds: () -> Int,
    nextGapSeconds: () -> Int,
): List<ScheduledCallRecord> {
    val onlyContact = contacts.singleOrNull()
    val sourceContacts = if (onlyContact == null) {
        contacts
    } else {
        List(repeatCount + 1) { onlyContact }
    }
    val scheduled = ArrayList<ScheduledCallRecord>(sourceContacts.size)
    var nextTime = firstTimeMillis
    var previousDuration = 0
    var firstDuration = 0

    sourceContacts.forEachIndexed { index, contact ->
        // Each call starts after the previous one has ended plus a gap.
        if (index > 0) {
            // For example, a 30 s call at T with a 5 s gap puts the next at T + 35000 ms.
            nextTime += (previousDuration + nextGapSeconds().toLong()) * 1_000L
        }
        val duration = when {
            !answered -> 0
            onlyContact == null || index == 0 -> nextDurationSeconds()
            // Repeats of a single contact vary around the first call: firstDuration 30 picks from
            // 10 to 39 seconds; a zero first duration keeps later ones at zero.
            firstDuration > 0 -> (10 until firstDuration + 10).random()
            else -> 0
        }
        if (index == 0) firstDuration = duration
        previousDuration = duration
        scheduled += ScheduledCallRecord(contact, nextTime, duration)
    }
    return scheduled
}
