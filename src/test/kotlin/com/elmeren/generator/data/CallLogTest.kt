/*
 * Writes two incoming calls through CallLogHelper and reads them back with CallHistoryRepository.
 * It checks the stored number, type, duration and time of each.
 */
package com.elmeren.generator.data

import android.Manifest
import android.app.Application
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallLogTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun installPhone() {
        // Run before each test, ahead of granting WRITE_CALL_LOG for the inserts.
        phone.PhoneStores.install()
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALL_LOG)
    }

    private fun write(number: String, answered: Boolean, time: Long) = CallLogHelper.insertCallRecord(
        context, number, "张三", isIncoming = true, isAnswered = answered,
        callTimeMillis = time, durationSeconds = 95, simSlotIndex = 0,
    )

    @Test
    fun writtenCallsAreReadBackNewestFirstWithNumberTypeDurationAndTime() {
        // The number is passed padded with spaces and is expected back trimmed.
        assertEquals(CallLogHelper.WriteResult.WRITTEN, write(" 13800138000 ", answered = true, time = 1_700_000_000_000))
        assertEquals(CallLogHelper.WriteResult.WRITTEN, write("13900139000", answered = false, time = 1_700_000_060_000))

        // read() destructures newest first, so the unanswered call, 60_000 ms later, comes before
        // the answered one.
        val (missed, answered) = CallHistoryRepository(context).read()
        assertEquals(listOf("13800138000", CallLog.Calls.INCOMING_TYPE, 95L, 1_700_000_000_000),
            listOf(answered.number, answered.type, answered.seconds, answered.time))
        // An unanswered incoming call is stored as missed, with no duration.
        assertEquals(listOf("13900139000", CallLog.Calls.MISSED_TYPE, 0L, 1_700_000_060_000),
            listOf(missed.number, missed.type, missed.seconds, missed.time))
    }
}
