/*
 * Suspends until the store returns its message preview.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.SmsBackupStore
import com.elmeren.generator.data.SmsPreview

internal suspend fun loadPreview(store: SmsBackupStore): SmsPreview = store.preview()
