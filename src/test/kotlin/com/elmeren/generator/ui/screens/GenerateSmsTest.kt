/*
 * Drives the SMS form's generate step outside any composition. A draft and a recipient holder feed
 * onGenerateClick, or GenerateClickAction for the audit notice's confirm, and the tests then read
 * the phone's SMS provider and the service's generation records. Setup installs the phone stores,
 * makes the app the default SMS app, turns contact-adding off, resets the generated-contact ledger
 * and signs a new guest in, in that order. Each generate call runs inside a coroutineScope, so
 * assertions only see finished runs. The dialog flags and message are MutableStates the action
 * writes its outcome to.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ApplicationProvider
import com.elmeren.generator.data.BackendApi
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.GeneratedContactStore
import com.elmeren.generator.data.OfficialServiceSmsAddresses.VIRTUAL_SMS_DISCLAIMER_SUFFIX
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.data.SmsGenerationAudit
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.data.guestDeviceId
import com.elmeren.generator.newDevice
import com.elmeren.generator.onMainLooper
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowRoleManager
import service.Usage

/** The SMS form's generate button, run on its draft against the SMS store and the service stub. */
@RunWith(RobolectricTestRunner::class)
class GenerateSmsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val draft = SmsGenerationDraft()
    private val recipients = GenerationRecipients()
    private val isGenerating = mutableStateOf(false)
    /**
     * The action reports back through these holders: message gets the refusal text, and each show
     * flag opens a dialog that the tests assert on instead of a write.
     */
    private val message = mutableStateOf("")
    private val showRestriction = mutableStateOf(false)
    private val showAuditNotice = mutableStateOf(false)
    private val showSimExplanation = mutableStateOf(false)
    private val showDefaultSmsRationale = mutableStateOf(false)
    private val showWriteContacts = mutableStateOf(false)
    /**
     * Passed by value to each run together with a setter lambda, so a test must set it before
     * calling generate; the blocked-account test copies the cached restriction here.
     */
    private var blocked = false
    /**
     * Fixed custom SMS time in epoch milliseconds; every expected date below is this value or an
     * offset from it.
     */
    private val time = 1_700_000_000_000
    /**
     * A two-destination graph is enough for the action to navigate to membership_center when the
     * trial runs out, which the limit test reads back from currentDestination.
     */
    private val nav = NavHostController(context).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = "sms_generate") {
            composable("sms_generate") {}
            composable("membership_center") {}
        }
    }

    /** A new guest, signed in on a new device, whose app is the default SMS app. */
    @Before
    fun signedInAsTheDefaultSmsApp() {
        phone.PhoneStores.install()
        // Holding the SMS role lets the app write to the Telephony SMS provider; the last test
        // removes it to reach the default-SMS rationale.
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.packageName, Process.myUserHandle())
        // With contact-adding off, single-number runs need no contacts permission; the batch and
        // missing-piece tests turn it on.
        SettingsStore.setAddToContactsEnabled(context, false)
        // Clears the ledger singleton by reflection, so GeneratedContactStore.get builds a new one
        // for this test's app.
        GeneratedContactStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        signInAsNewGuest()
        // With option 3 and customSmsTimeMs set, the tests expect every message to be dated time,
        // and they expect a custom time of -1 to be refused.
        draft.smsTimeOption.intValue = 3
        draft.customSmsTimeMs.longValue = time
    }

    // The draft is written outside any composition: let Compose apply those writes.
    @After
    fun applyDraftWrites() = shadowOf(Looper.getMainLooper()).idle()

    private fun signInAsNewGuest() {
        // A new device gives guestDeviceId a value, which the non-null assertion below relies on.
        // Audit acceptance is kept per account, so calling this a second time brings the notice
        // back, as theAuditNoticeIsAcceptedOncePerAccount shows.
        newDevice(context)
        runBlocking {
            UserSessionStore.signInGuest(context, guestDeviceId(context)!!)
            BackendApi.loadStartupConfig(context)
        }
    }

    /** The generate button, or [accept] the audit notice's confirm, run until generation ends. */
    private fun generate(accept: Boolean = false) = onMainLooper {
        // coroutineScope returns only after every coroutine launched into this scope ends. Passing
        // it as the action's scope therefore makes generate block until the run, with its writes
        // and service calls, is done.
        coroutineScope {
            // With accept set, this runs the audit notice's confirm action instead of the button.
            // Both take the same draft and recipient state, and recipients.batch and blocked are
            // read at call time.
            if (accept) acceptAuditNotice(this) else onGenerateClick(
                context, nav, this, isGenerating, message, recipients.batch.value, blocked, { blocked = it },
                draft.mode, recipients.phoneNumber, showRestriction, showAuditNotice, recipients.contactName,
                draft.randomInterval, draft.intervalMin, draft.intervalMax, draft.intervalText, draft.intervalUnit,
                draft.smsTimeOption, draft.customSmsTimeMs, 0, showSimExplanation, mutableStateOf(emptyList()),
                showDefaultSmsRationale, showWriteContacts, draft.smsBody, draft.smsDirection, draft.sendStatus,
                mutableIntStateOf(0), mutableIntStateOf(0), draft.recordsRequested, draft.recordsWritten,
            )
        }
    }.getOrThrow()

    /**
     * Builds the confirm action and invokes it at once; unlike onGenerateClick it takes
     * showAuditNotice first, which the audit test then expects to be cleared.
     */
    private fun acceptAuditNotice(scope: CoroutineScope) = GenerateClickAction(
        context, showAuditNotice, nav, scope, isGenerating, message, recipients.batch.value, blocked,
        { blocked = it }, draft.mode, recipients.phoneNumber, showRestriction, recipients.contactName,
        draft.randomInterval, draft.intervalMin, draft.intervalMax, draft.intervalText, draft.intervalUnit,
        draft.smsTimeOption, draft.customSmsTimeMs, 0, showSimExplanation, mutableStateOf(emptyList()),
        showDefaultSmsRationale, showWriteContacts, draft.smsBody, draft.smsDirection, draft.sendStatus,
        mutableIntStateOf(0), mutableIntStateOf(0), draft.recordsRequested, draft.recordsWritten,
    )()

    /** Box, address, body and time of every SMS on the phone, in writing order. */
    private fun messages(): List<List<Any>> = context.contentResolver.query(
        Telephony.Sms.CONTENT_URI, arrayOf("type", "address", "body", "date"), null, null, "_id",
    )!!.use { generateSequence { if (it.moveToNext()) listOf(it.getInt(0), it.getString(1), it.getString(2), it.getLong(3)) else null }.toList() }

    /** The signed-in account's SMS-generation records, as the service stub holds them. */
    private fun serviceRecords(): JSONArray {
        // Reads the records back over HTTP as the signed-in account, sending the current session
        // token as a bearer; the list sits under items.
        val connection = URL("https://api.service.example/stub/sms-generation").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${BackendApi.session(context)}")
        return JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("items")
    }

    @Test
    fun aTypedNumberGetsAReceivedThenASentAndAFailedSmsAtTheChosenTime() {
        // Accepting the audit up front skips the notice, so the first click writes at once.
        SmsGenerationAudit.accept(context)
        // The padded number is stored trimmed, as the expected address shows.
        recipients.phoneNumber.value = " 13800138000 "
        draft.smsBody.value = "晚上一起吃饭吗"
        // Three runs on the same draft: the default direction files an inbox message, direction 0
        // a sent one, and sendStatus 1 on top of that a failed one.
        generate()
        draft.smsDirection.intValue = 0
        generate()
        draft.sendStatus.intValue = 1
        generate()

        val boxes = listOf(Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.MESSAGE_TYPE_FAILED)
        assertEquals(boxes.map { listOf(it, "13800138000", "晚上一起吃饭吗", time) }, messages())
        // The counters hold the last run's figures, one requested and one written, not totals over
        // the three runs.
        assertEquals(listOf(1, 1), listOf(draft.recordsWritten.intValue, draft.recordsRequested.intValue))
    }

    @Test
    fun aBatchSharesTheDisclaimedBodyAtTheIntervalAndTheServiceRecordsBeginAndFinish() {
        SmsGenerationAudit.accept(context)
        // Contact-adding is on and both contacts permissions are granted, so the named recipient
        // is added to the address book and the ledger.
        SettingsStore.setAddToContactsEnabled(context, true)
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Mode 1 sends to recipients.batch instead of phoneNumber.
        draft.mode.intValue = 1
        // An interval of 30 seconds puts the second message at time + 30_000 ms; the first keeps
        // time itself.
        draft.intervalText.value = "30"
        // An official sender among the recipients gives every copy the disclaimer; the repeated number is dropped.
        recipients.batch.value = listOf(BatchContact("张三", "13800000001"), BatchContact("", "95588"), BatchContact("", "13800000001"))
        draft.smsBody.value = "您好"
        generate()

        // The disclaimer suffix is appended once to the shared body, for the ordinary number as
        // well as the official one.
        val body = "您好$VIRTUAL_SMS_DISCLAIMER_SUFFIX"
        assertEquals(
            listOf(listOf(1, "13800000001", body, time), listOf(1, "95588", body, time + 30_000)),
            messages(),
        )
        // Only the named contact enters the ledger, labelled with the SMS source; the two nameless
        // entries add none.
        assertEquals(listOf("张三" to "短信生成"), GeneratedContactStore.get(context).list().map { it.name to it.source })
        // One record covers the whole batch: its targets are the two distinct numbers, and results
        // holds one status per target in the same order.
        val record = serviceRecords().getJSONObject(0)
        assertEquals(body, record.getString("content"))
        assertEquals("[\"13800000001\",\"95588\"]", record.getJSONArray("targets").toString())
        assertEquals("[\"written\",\"written\"]", record.getJSONArray("results").toString())
    }

    @Test
    fun theAuditNoticeIsAcceptedOncePerAccount() {
        // No audit acceptance here, so the first click only raises the notice and writes nothing.
        recipients.phoneNumber.value = "13800138000"
        draft.smsBody.value = "到家了"
        generate()
        assertTrue(showAuditNotice.value)
        assertEquals(0, messages().size)

        // Confirming the notice closes it and also runs the generation, which writes the first
        // message; later clicks on the same account skip the notice.
        generate(accept = true)
        assertFalse(showAuditNotice.value)
        generate()
        assertFalse(showAuditNotice.value)
        assertEquals(2, messages().size)
        // Each run, whether it starts from the confirm or the button, leaves one service record.
        assertEquals(2, serviceRecords().length())

        // A new guest account has not accepted the notice, so it returns and no third message is
        // written.
        signInAsNewGuest()
        generate()
        assertTrue(showAuditNotice.value)
        assertEquals(2, messages().size)
    }

    @Test
    fun eachRunTakesOneTrialAndARunPastTheLimitWritesAndReportsNothing() {
        SmsGenerationAudit.accept(context)
        draft.mode.intValue = 1
        // Two recipients per run: each run within the limit writes two messages but uses one trial
        // and leaves one record.
        recipients.batch.value = listOf(BatchContact("", "13800000001"), BatchContact("", "13800000002"))
        draft.smsBody.value = "您好"
        repeat(Usage.TRIAL_LIMIT + 1) { generate() }

        // The run past the limit writes nothing and sends no record, and it navigates to
        // membership_center instead.
        assertEquals(2 * Usage.TRIAL_LIMIT, messages().size)
        assertEquals(Usage.TRIAL_LIMIT, serviceRecords().length())
        assertEquals("membership_center", nav.currentDestination?.route)
    }

    @Test
    fun aBlockedAccountIsRefusedBeforeAnythingIsWrittenOrSent() {
        SmsGenerationAudit.accept(context)
        // A profile with the account blocked but not the device; updateRestrictions caches it for
        // this session, and cachedBlocked reads the flag back into blocked before the run.
        val blockedProfile = JSONObject().put("account_blocked", true).put("device_blocked", false)
        SmsGenerationAudit.updateRestrictions(context, BackendApi.session(context)!!, blockedProfile)
        blocked = SmsGenerationAudit.cachedBlocked(context)
        recipients.phoneNumber.value = "13800138000"
        draft.smsBody.value = "到家了"
        generate()

        // The restriction dialog opens, and the refusal comes before any SMS write or service
        // call.
        assertTrue(showRestriction.value)
        assertEquals(0, messages().size)
        assertEquals(0, serviceRecords().length())
    }

    @Test
    fun eachMissingPieceStopsGenerationAtItsOwnStep() {
        SmsGenerationAudit.accept(context)
        fun refusedWith(expected: String) {
            // Clearing message before each run keeps a stale text from the previous step from
            // satisfying the assertion.
            message.value = ""
            generate()
            assertEquals(expected, message.value)
        }
        // The checks run in a fixed order: number, body, custom time, imported batch, then
        // interval range. Each step adds just the piece the previous refusal asked for, so
        // reordering the checks in the action shows up here as a different message.
        refusedWith("请输入手机号码")
        recipients.phoneNumber.value = "13800138000"
        refusedWith("请输入短信内容")
        draft.smsBody.value = "到家了"
        // A custom time of -1 is refused with the prompt to pick a time.
        draft.customSmsTimeMs.longValue = -1
        refusedWith("请选择自定义时间")
        draft.customSmsTimeMs.longValue = time
        draft.mode.intValue = 1
        refusedWith("请先导入联系人")
        recipients.batch.value = listOf(BatchContact("", "13800138000"))
        // 86401 is one above the accepted 0 to 86400 second range, so the interval check fails.
        draft.intervalText.value = "86401"
        refusedWith("请输入 0-86400 秒的间隔")

        // Back in single mode with a valid draft, the SMS role is removed, and the run then asks
        // for the default-SMS rationale instead of writing.
        draft.mode.intValue = 0
        ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, context.packageName, Process.myUserHandle())
        generate()
        assertTrue(showDefaultSmsRationale.value)
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, context.packageName, Process.myUserHandle())
        // With the role back, contact-adding on and a contact name set, but no contacts permission
        // granted in this test, the run asks for the write-contacts permission.
        SettingsStore.setAddToContactsEnabled(context, true)
        recipients.contactName.value = "张三"
        generate()
        assertTrue(showWriteContacts.value)
        // None of the refused runs wrote a message.
        assertEquals(0, messages().size)
    }
}
