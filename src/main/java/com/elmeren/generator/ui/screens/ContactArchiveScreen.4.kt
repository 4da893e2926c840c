package com.elmeren.generator.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.ContactBackup
import com.elmeren.generator.ui.theme.primaryBlueDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val ContactMint = Color(0xFFDEF3EB)
private val ContactGreen = Color(0xFF19695A)
private val ContactShape = RoundedCornerShape(20.dp)
/**
 * The card is clipped to the same shape before it is made clickable, so the press ripple stays
 * inside the rounded corners.
 */
@Composable
private fun ContactBackupCard(backup: ContactBackup, open: () -> Unit) = Surface(Modifier.fillMaxWidth().clip(ContactShape).clickable(role = Role.Button, onClick = open), ContactShape, Color.White) {
    Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ArchiveMark(ArchiveGlyph.BACKUP, ContactGreen, ContactMint)
        // Ids shorter than three digits are zero-padded, so 7 shows as "#007"; longer ids such as
        // 1234 are left whole. The created value is read as epoch milliseconds.
        Column(Modifier.weight(1f)) { ContactFact("备份 #${backup.id.toString().padStart(3, '0')}", SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).format(Date(backup.created))) }
        Text("${backup.count} 位", color = ContactGreen, fontWeight = FontWeight.SemiBold)
        // The chevron has no content description, so it adds nothing to the card's accessibility
        // label.
        Icon(Icons.Default.ChevronRight, null, tint = primaryBlueDark)
    }
}
