/*
 * Maps each snapshot to its id for use as a Long key.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsSnapshot

internal val SnapshotIdKey: (SmsSnapshot) -> Long = SmsSnapshot::id
