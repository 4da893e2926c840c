/*
 * Builds a lazy-list item lambda that shows the snapshot at the given index as a card and opens
 * its detail screen on click.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.elmeren.generator.data.SmsSnapshot

internal fun SnapshotItem(items: List<SmsSnapshot>, nav: NavController): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val snapshot = items[i]
    SnapshotCard(snapshot = snapshot, onClick = { openSnapshotDetail(nav, snapshot.id) })
}
