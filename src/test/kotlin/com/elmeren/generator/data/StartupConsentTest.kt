/*
 * StartupConsent.accept records a receipt that isAccepted checks. The test shows that a
 * startup_consent file in noBackupFilesDir with other content counts as not accepted.
 */
package com.elmeren.generator.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupConsentTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun onlyTheCurrentReceiptCountsAsConsent() {
        // A fresh app has no receipt yet.
        assertFalse(StartupConsent.isAccepted(context))
        StartupConsent.accept(context)
        assertTrue(StartupConsent.isAccepted(context))
        // A receipt from another consent version asks again.
        File(context.noBackupFilesDir, "startup_consent").writeText("0")
        assertFalse(StartupConsent.isAccepted(context))
    }
}
