/*
 * Draws the header item of the import list as a LazyItemScope extension. Every visual switches on
 * whether an import result exists. A null result means nothing has been imported yet, and the
 * header invites saving contacts to the local archive. A non-null result means contacts were
 * imported, and the header says they can now be selected for backup.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elmeren.generator.data.ContactImportResult
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.ImportPageHeader(result: ContactImportResult?) {
    // Any non-null result switches the panel from ice to mint, whatever the result holds.
    ContactPanel(color = if (result == null) ContactIce else ContactMint) {
        // In the imported state the glyph changes from import to backup and takes the green tint.
        ArchiveMark(
            glyph = if (result == null) ArchiveGlyph.IMPORT else ArchiveGlyph.BACKUP,
            tint = if (result == null) PrimaryBlueDark else ContactGreen,
            background = Color.White,
            49.dp
        )
        Text(
            text = if (result == null) "把联系人保存到本机档案" else "通讯录已导入",
            color = ContactInk,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = if (result == null) {
                "可备份姓名、电话号码和电子邮箱。"
            } else {
                "现在可以勾选要备份的联系人。"
            },
            color = TextSecondary
        )
    }
}
