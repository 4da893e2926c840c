/*
 * Suspends until the store returns an Int paired with its snapshot list.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsSnapshot

internal suspend fun loadOverview(store: SmsBackupStore): Pair<Int, List<SmsSnapshot>> = store.overview()
