package com.elmeren.generator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.ArchivedContact
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextSecondary

// Colour constants used by the contact list.

private val ContactInk = Color(0xFF17314D)
private val ContactIce = Color(0xFFE4EFFD)
private val ContactMint = Color(0xFFDEF3EB)
private val ContactSand = Color(0xFFFFEDD8)
private val ContactGreen = Color(0xFF19695A)
private val ContactBrown = Color(0xFF884918)

// Draws one selectable contact entry.
@Composable
private fun ContactRow(contact: ArchivedContact, checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    // Clipping comes before clickable so the ripple stays inside the rounded corners. When enabled
    // is false, the row ignores taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .clickable(enabled = enabled, onClick = onToggle),
        color = if (checked) ContactIce else Color.White,
    ) {
        Row(
            modifier = Modifier.padding(start = 11.dp, top = 7.dp, end = 6.dp, bottom = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar background/foreground pair, chosen from the label's hash.
            val tone = listOf(
                ContactIce to PrimaryBlueDark,
                ContactMint to ContactGreen,
                ContactSand to ContactBrown,
            )[(contact.label.hashCode() and Int.MAX_VALUE) % 3]
            // The hash is masked with Int.MAX_VALUE to clear its sign bit, so the index stays in
            // 0..2. A label hashing to -7 gives 2147483641 % 3 = 1, where -7 % 3 would be -1 and
            // out of range.
            Box(
                modifier = Modifier
                    .size(39.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(tone.first),
                contentAlignment = Alignment.Center,
            ) {
                // The label must not be empty, because first() throws on an empty string.
                Text(
                    contact.label.first().toString().uppercase(),
                    color = tone.second,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    contact.label,
                    color = ContactInk,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no phones or emails the joined string is empty, so the placeholder below is
                // shown instead.
                val detail = (contact.phones + contact.emails).joinToString(" · ")
                Text(
                    detail.ifBlank { "未填写号码或邮箱" },
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The new checked value is ignored and onToggle is called, so the box and the row
            // toggle the same way. The remembered lambda is rebuilt only when onToggle changes.
            Checkbox(checked = checked, onCheckedChange = remember(onToggle) { { _: Boolean -> onToggle() } }, enabled = enabled)
        }
    }
}
