/*
 * Lists three archive actions as glyph choices: import, backup and restore.
 */
package com.elmeren.generator.ui.screens

enum class ArchiveGlyph {
    IMPORT,
    BACKUP,
    RESTORE,
}
