package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.ui.theme.textSecondary

// Part of the contact archive screen: the import page, the shared panel, and the
// small fact and empty-state composables.

private val ContactInk = Color(0xFF17314D)

private val ContactShape = RoundedCornerShape(20.dp)
private val ContactPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)

@Composable
private fun ContactImportPage(
    result: ContactImportResult?,
    busy: Boolean,
    progress: Pair<Int, Int>,
    start: () -> Unit,
    backup: () -> Unit
) {
    LazyColumn(contentPadding = ContactPadding, verticalArrangement = Arrangement.spacedBy(13.dp)) {
        item { ImportPageHeader(result) }
        // Exactly one of the empty notice or the status row is shown, chosen by whether an import
        // result exists. The header and actions always appear.
        if (result == null) item { ImportPageEmptyNotice() } else item { ImportPageStatus(result) }
        // The progress row appears only while busy. The progress pair is passed on unchanged.
        if (busy) item { ImportPageProgress(progress) }
        item { ImportPageActions(result, busy, start, backup) }
    }
}

// Full-width rounded card that stacks its content in a padded column.
@Composable
private fun ContactPanel(color: Color = Color.White, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ContactShape,
        color = color
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}

/**
 * Emits two Text nodes with no container of its own, so the caller's layout arranges them. Inside
 * ContactPanel they stack in its Column, 10.dp apart.
 */
@Composable
private fun ContactFact(title: String, subtitle: String) {
    Text(title, color = ContactInk, fontWeight = FontWeight.Bold)
    Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ContactEmpty(title: String, subtitle: String) {
    // Uses the panel's default white colour.
    ContactPanel { ContactFact(title, subtitle) }
}
