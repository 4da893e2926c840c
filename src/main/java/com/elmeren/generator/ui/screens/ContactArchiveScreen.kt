package com.elmeren.generator.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import androidx.navigation.NavController
import com.elmeren.generator.ui.theme.PrimaryBlueDark

// Colours and shapes shared by the contact archive screens.
private val ContactInk = Color(0xFF17314D)
private val ContactIce = Color(0xFFE4EFFD)
private val ContactMint = Color(0xFFDEF3EB)
private val ContactGreen = Color(0xFF19695A)
private val ContactSand = Color(0xFFFFEDD8)
private val ContactBrown = Color(0xFF884918)
private val ContactShape = RoundedCornerShape(20.dp)
private val ContactPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 18.dp)

@Composable
fun ContactArchiveShortcuts(nav: NavController) {
    Column(
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "\u901a\u8baf\u5f55",
            color = ContactInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile gets an equal share of the row width from weight(1f), whatever its label
            // length. Every route must exist in the NavController's graph, or navigate throws
            // IllegalArgumentException. With launchSingleTop, a repeat tap does not stack a second
            // copy of a destination already on top.
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u5bfc\u5165\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.IMPORT,
                tint = PrimaryBlueDark,
                background = ContactIce,
                onClick = { nav.navigate("contact_archive_import") { launchSingleTop = true } },
            )
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u5907\u4efd\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.BACKUP,
                tint = ContactGreen,
                background = ContactMint,
                onClick = { nav.navigate("contact_archive_select") { launchSingleTop = true } },
            )
            ContactShortcut(
                modifier = Modifier.weight(1f),
                label = "\u8fd8\u539f\u901a\u8baf\u5f55",
                glyph = ArchiveGlyph.RESTORE,
                tint = ContactBrown,
                background = ContactSand,
                onClick = { nav.navigate("contact_archive_history") { launchSingleTop = true } },
            )
        }
    }
}

/**
 * One white, rounded, clickable tile. The whole tile is the touch target, announced as a button.
 */
@Composable
private fun ContactShortcut(
    modifier: Modifier,
    label: String,
    glyph: ArchiveGlyph,
    tint: Color,
    background: Color,
    onClick: () -> Unit,
) {
    // clip comes before clickable so the press ripple stays inside the rounded corners. The shape
    // is also passed to Surface so the drawn background matches the clipped area.
    Surface(
        modifier = modifier
            .clip(ContactShape)
            .clickable(onClick = onClick, role = Role.Button),
        shape = ContactShape,
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 11.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            ArchiveMark(glyph = glyph, tint = tint, background = background, size = 38.dp)
            // Labels are capped at two lines. The Row aligns tiles to the top, so tiles can still
            // differ in height by up to one text line.
            Text(
                text = label,
                color = ContactInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 2,
            )
        }
    }
}
