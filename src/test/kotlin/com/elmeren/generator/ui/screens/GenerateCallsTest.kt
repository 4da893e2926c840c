/*
 * Calls generateCalls directly, outside any composition. It passes the fields of a
 * CallGenerationDraft and mutableStateOf holders that record which permission request the call
 * raised. The call log rows written are read back through CallHistoryRepository, sorted by id.
 * Setup installs the phone stores, grants WRITE_CALL_LOG, turns off adding to contacts and clears
 * GeneratedContactStore's singleton. The tests check start times, repeat and batch gaps, call
 * types and durations, and adding a named number to contacts once. They also check that each
 * missing permission stops generation before any row is written.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.CallHistoryRepository
import com.elmeren.generator.data.ContactsHelper
import com.elmeren.generator.data.GENERATED_CONTACT_MIME
import com.elmeren.generator.data.GeneratedContactStore
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.ui.components.PermissionPurpose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class GenerateCallsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val draft = CallGenerationDraft()
    private val permissionPurpose = mutableStateOf<PermissionPurpose?>(null)
    private val callLogRationale = mutableStateOf(false)
    private val contactsPermission = mutableStateOf(false)
    private val overlayPermission = mutableStateOf(false)
    /**
     * A fixed time in epoch milliseconds, so custom-time calls can be compared exactly.
     */
    private val customTime = 1_700_000_000_000

    @Before
    fun installPhone() {
        phone.PhoneStores.install()
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALL_LOG)
        SettingsStore.setAddToContactsEnabled(context, false)
        // The ledger is a process-wide singleton; each test's app starts with its own.
        GeneratedContactStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // The draft is written outside any composition. Compose applies those writes on the main
    // looper: let it, or the dispatch is lost with the looper and later Compose tests never idle.
    @After
    fun applyDraftWrites() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the generate button's job on the draft, as the call form does. */
    private fun generate(vararg targets: BatchContact, sim: Int = 0) = with(draft) {
        // Arguments are passed by position, so their order must follow generateCalls' parameters
        // exactly.
        generateCalls(
            context, targets.toList(), sim, callType, durationOption, durationUseHour, durationUseMin, durationUseSec,
            durationHourMin, durationHourMax, durationMinMin, durationMinMax, durationSecMin, durationSecMax, null, null,
            batchMode, repeatCount, answered, repeatGapMinutes, batchGap, gapMin, gapMax, gapUnit, callLocation,
            callTimeOption, customCallTimeMs, remindIncoming, simulateCallUi, permissionPurpose,
            continueAfterPhonePermission,
            {
                // The permission is checked when generation runs, so a later denyPermissions is
                // seen.
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) ==
                    PackageManager.PERMISSION_GRANTED
            },
            callLogRationale, contactsPermission, overlayPermission, writtenCalls, requestedCalls,
            simulationUnavailable, simulateRing, simulateVibrate, mutableStateOf(null), pendingSimulationId,
            showGenerationSuccess,
        ) {}
    }

    /**
     * Sorting by id gives the rows in the order they were written.
     */
    private fun calls() = CallHistoryRepository(context).read().sortedBy { it.id }

    @Test
    fun aRepeatedNumberStartsAtTheCustomTimeAndEachRepeatFollowsTheCallBeforeAfterTheRepeatGap() {
        // Option 3 takes its start from customCallTimeMs, as the first call's time shows.
        draft.callTimeOption.intValue = 3
        draft.customCallTimeMs.longValue = customTime
        // Two repeats after the first call make three calls.
        draft.repeatCount.intValue = 2
        draft.repeatGapMinutes.intValue = 1
        // A custom duration of exactly 2 min 5 s.
        draft.durationOption.intValue = 3
        draft.durationUseMin.value = true
        draft.durationMinMin.intValue = 2
        draft.durationMinMax.intValue = 2
        draft.durationSecMin.intValue = 5
        draft.durationSecMax.intValue = 5

        generate(BatchContact("张三", "13800138000"))

        val calls = calls()
        assertEquals(3, calls.size)
        assertTrue(draft.showGenerationSuccess.value)
        // Both the written and the requested counts are three.
        assertEquals(listOf(3, 3), listOf(draft.writtenCalls.intValue, draft.requestedCalls.intValue))
        assertTrue(calls.all { it.number == "13800138000" && it.type == CallLog.Calls.INCOMING_TYPE })
        assertEquals(customTime, calls[0].time)
        // 2 min 5 s is 2 x 60 + 5 = 125 s.
        assertEquals(125L, calls[0].seconds)
        // Repeats last 10 s up to the first call's length plus 9 s.
        assertTrue(calls.drop(1).all { it.seconds in 10L..134L })
        // Each call starts its repeat gap of 60 s after the one before ends: call 1 starts at
        // customTime + (125 + 60) x 1000 = customTime + 185000.
        for (i in 1..2) assertEquals(calls[i - 1].time + (calls[i - 1].seconds + 60) * 1000, calls[i].time)
    }

    @Test
    fun aBatchIsWrittenOnceEachInOrderWithTheCustomIntervalBetweenCalls() {
        draft.batchMode.intValue = 1
        // Repeats apply to a single number only.
        draft.repeatCount.intValue = 4
        // Call type 1 with answered 1 gives outgoing rows of zero seconds, as the assertions show.
        draft.callType.intValue = 1
        draft.answered.intValue = 1
        draft.callTimeOption.intValue = 3
        draft.customCallTimeMs.longValue = customTime
        // With gapMin and gapMax both 2 and the unit minutes, every interval is exactly 120000 ms.
        draft.batchGap.intValue = 3
        draft.gapUnit.value = CallGapUnit.MINUTES
        draft.gapMin.intValue = 2
        draft.gapMax.intValue = 2

        // An empty name is allowed; the number alone is written.
        generate(BatchContact("甲", "13800000001"), BatchContact("乙", "13800000002"), BatchContact("", "13800000003"))

        val calls = calls()
        assertEquals(listOf("13800000001", "13800000002", "13800000003"), calls.map { it.number })
        // Missed calls last nothing, so each starts the two-minute interval after the one before.
        assertEquals(listOf(customTime, customTime + 120_000, customTime + 240_000), calls.map { it.time })
        assertTrue(calls.all { it.type == CallLog.Calls.OUTGOING_TYPE && it.seconds == 0L })
    }

    @Test
    fun callTypeAndAnswerStateGiveTheCallLogTypeAndAPresetTimeIsADelayFromNow() {
        // Option 2 is one minute from now; duration option 0 is 10 to 60 seconds.
        draft.callTimeOption.intValue = 2
        // The time window is taken around the whole loop, as "now" moves while it runs.
        val before = System.currentTimeMillis()
        for (callType in 0..1) for (answered in 0..1) {
            draft.callType.intValue = callType
            draft.answered.intValue = answered
            // The number ends in the two loop digits, so each of the four calls is distinct.
            generate(BatchContact("", "1380013800$callType$answered"))
        }
        val after = System.currentTimeMillis()

        val calls = calls()
        assertEquals(
            listOf(CallLog.Calls.INCOMING_TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.OUTGOING_TYPE),
            calls.map { it.type },
        )
        // Only answered calls (answered 0) last 10 to 60 s: incoming answered, missed, outgoing
        // answered, outgoing not answered.
        assertEquals(listOf(true, false, true, false), calls.map { it.seconds in 10L..60L })
        assertTrue(calls.all { it.time in before + 60_000..after + 60_000 })
    }

    @Test
    fun aNamedNumberIsAddedToTheAddressBookOnceAsARemovableGeneratedContact() {
        SettingsStore.setAddToContactsEnabled(context, true)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

        // The number is given with spaces first and without them second; both are the same digits.
        generate(BatchContact("李四", "139 0013 9000"), BatchContact("", "13700137000"))
        generate(BatchContact("李四", "13900139000"))

        // Three calls are written in all, whether or not a contact is added.
        assertEquals(3, calls().size)
        val store = GeneratedContactStore.get(context)
        // One contact only: the unnamed number is not added, and the repeat of the named one is
        // not added twice.
        val added = store.list().single()
        // The stored number keeps the spacing from the first call.
        assertEquals(listOf("李四", "139 0013 9000", "通话生成"), listOf(added.name, added.number, added.source))
        assertEquals(listOf("李四" to "139 0013 9000"), ContactsHelper.loadAllContactsWithPhones(context))
        val markers = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE}=?", arrayOf(GENERATED_CONTACT_MIME), null,
        )!!.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
        // The address book holds exactly one data row of the generated-contact MIME type, and it
        // carries the store's marker.
        assertEquals(listOf(added.marker), markers)

        // Deleting through the store removes the contact, which then cannot be found by its digits
        // without spaces.
        assertTrue(store.delete(added))
        assertFalse(ContactsHelper.contactExistsByNumber(context, "13900139000"))
    }

    @Test
    fun aMissingPermissionStopsGenerationBeforeAnyCallIsWritten() {
        // A chosen SIM card needs the phone-state permission; generation resumes once it is granted.
        generate(BatchContact("", "13800138000"), sim = 1)
        // Generation stops at the phone-state request and is set to resume once it is granted.
        assertEquals(PermissionPurpose.PHONE_STATE, permissionPurpose.value)
        assertTrue(draft.continueAfterPhonePermission.value)

        // Adding named numbers to the address book needs both contact permissions.
        SettingsStore.setAddToContactsEnabled(context, true)
        generate(BatchContact("王五", "13800138000"))
        // A named number with adding to contacts on raises the contacts permission request.
        assertTrue(contactsPermission.value)

        // Calls still to come are shown on screen, which needs the overlay permission.
        SettingsStore.setAddToContactsEnabled(context, false)
        // With overlays not allowed, simulated call UI option 0 and call time option 1 raise the
        // overlay request.
        ShadowSettings.setCanDrawOverlays(false)
        draft.simulateCallUi.intValue = 0
        draft.callTimeOption.intValue = 1
        generate(BatchContact("王五", "13800138000"))
        assertTrue(overlayPermission.value)

        shadowOf(context).denyPermissions(Manifest.permission.WRITE_CALL_LOG)
        // Without WRITE_CALL_LOG the call log explanation is raised instead.
        generate(BatchContact("", "13800138000"))
        assertTrue(callLogRationale.value)

        // None of the four stopped runs wrote a row or showed success.
        assertEquals(0, calls().size)
        assertFalse(draft.showGenerationSuccess.value)
    }
}
