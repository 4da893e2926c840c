package com.elmeren.generator.data

/** One call planned for a contact at a given time with a given duration. */
data class ScheduledCallRecord(val contact: BatchContact, val timeMillis: Long, val durationSeconds: Int)
