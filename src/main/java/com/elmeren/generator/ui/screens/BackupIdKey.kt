/*
 * Selector that returns a contact backup's id as its key value.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.ContactBackup

private object BackupIdKey : (ContactBackup) -> Any? {
    override fun invoke(backup: ContactBackup): Any = backup.id
}
