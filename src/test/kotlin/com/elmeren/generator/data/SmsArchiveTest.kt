package com.elmeren.generator.data

import android.app.Application
import android.app.role.RoleManager
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowRoleManager

@RunWith(RobolectricTestRunner::class)
class SmsArchiveTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun installPhone() {
        phone.PhoneStores.install()
        // The user made this app the default SMS app, as the restore flow asks.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.packageName, Process.myUserHandle())
    }

    @Test
    fun writtenSmsIsImportedOnceAndReadBackDecrypted() {
        assertTrue(SmsHelper.insertSms(context, "10690000", "明天见", 1_700_000_000_000, isIncoming = true, sendSuccess = true))
        val store = SmsBackupStore(context)

        assertEquals(1, store.import { _, _ -> }.added)
        val again = store.import { _, _ -> }
        assertEquals(listOf(0, 1), listOf(again.added, again.skipped))

        // As after a restart: the archive is read from its database, not from memory.
        ArchiveRuntime.imported = null
        val sms = store.list().single().sms
        assertEquals(listOf("10690000", "明天见", 1_700_000_000_000, 1), listOf(sms.address, sms.body, sms.date, sms.type))
    }
}
