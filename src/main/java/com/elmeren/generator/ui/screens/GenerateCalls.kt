/*
 * Checks permissions, plans a batch of call records, writes each one into the system call log and,
 * when requested, schedules simulated on-screen calls for the records that fall in the future.
 * Each missing permission or blocked condition sets a UI state flag or a message and returns
 * early, so nothing is written until every check passes. The planned list comes from
 * planCallRecords, which draws each duration from RandomCallDurationProvider and each gap from
 * nextCallGapSeconds. The outcome is then published through the passed-in states: counts, message,
 * pending simulation id, or the success flag.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.CallLogHelper
import com.elmeren.generator.data.CallLogHelper.WriteResult
import com.elmeren.generator.data.CallSimAccounts
import com.elmeren.generator.data.ContactsHelper
import com.elmeren.generator.data.GeneratedContactSource
import com.elmeren.generator.data.MobileNumberRegions
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.data.planCallRecords
import com.elmeren.generator.overlay.SimulatedCall
import com.elmeren.generator.overlay.SimulatedCallOverlayService
import com.elmeren.generator.ui.components.PermissionPurpose

internal fun generateCalls(
    context: Context,
    targets: List<BatchContact>,
    selectedSim: Int,
    callType: MutableIntState,
    durationOption: MutableIntState,
    durationUseHour: MutableState<Boolean>,
    durationUseMin: MutableState<Boolean>,
    durationUseSec: MutableState<Boolean>,
    durationHourMin: MutableIntState,
    durationHourMax: MutableIntState,
    durationMinMin: MutableIntState,
    durationMinMax: MutableIntState,
    durationSecMin: MutableIntState,
    durationSecMax: MutableIntState,
    selectedRecording: Uri?,
    recordingName: String?,
    batchMode: MutableIntState,
    repeatCount: MutableIntState,
    answered: MutableIntState,
    repeatGapMinutes: MutableIntState,
    batchGap: MutableIntState,
    gapMin: MutableIntState,
    gapMax: MutableIntState,
    gapUnit: MutableState<CallGapUnit>,
    callLocation: MutableState<String>,
    callTimeOption: MutableIntState,
    customCallTimeMs: MutableLongState,
    remindIncoming: MutableIntState,
    simulateCallUi: MutableIntState,
    permissionPurpose: MutableState<PermissionPurpose?>,
    continueAfterPhonePermission: MutableState<Boolean>,
    hasCallLogWritePermission: () -> Boolean,
    showCallLogPermissionRationaleDialog: MutableState<Boolean>,
    showGenerateContactsPermission: MutableState<Boolean>,
    showOverlayPermissionDialog: MutableState<Boolean>,
    writtenCalls: MutableIntState,
    requestedCalls: MutableIntState,
    simulationUnavailable: MutableState<Boolean>,
    simulateRing: MutableIntState,
    simulateVibrate: MutableIntState,
    message: MutableState<String?>,
    pendingSimulationId: MutableState<String?>,
    showGenerationSuccess: MutableState<Boolean>,
    onInsertSuccess: () -> Unit,
) {
    // Any SIM other than option 0 needs phone-state permission. The continuation flag is set so
    // the caller can rerun this flow once the permission request ends.
    if (selectedSim != 0 && !CallSimAccounts.hasPermission(context)) {
        continueAfterPhonePermission.value = true
        permissionPurpose.value = PermissionPurpose.PHONE_STATE
        return
    }
    // Checked before any planning or writing, so a denied permission never leaves a partial batch
    // in the log.
    if (!hasCallLogWritePermission()) {
        showCallLogPermissionRationaleDialog.value = true
        return
    }

    // Captured once and reused later as the cutoff for "future" calls. For example, if the preset
    // delay is 30 seconds, every planned time is at least baseTimeMs + 30000 and all of them
    // qualify for simulation.
    val baseTimeMs = System.currentTimeMillis()
    // Option 3 uses the custom absolute time, the others a delay from now
    val callTimeMs = when (callTimeOption.intValue) {
        3 -> customCallTimeMs.longValue
        else -> baseTimeMs + presetCallDelaySeconds(callTimeOption.intValue) * 1000L
    }

    // Contact permissions are demanded only when adding to contacts is enabled and at least one
    // target has a non-blank name. Targets with blank names never create contacts.
    val needGenerateContacts = SettingsStore.isAddToContactsEnabled(context) &&
        targets.any { it.name.isNotBlank() }
    val missingContactPermissions = if (needGenerateContacts) {
        listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    } else {
        emptyList()
    }
    if (missingContactPermissions.isNotEmpty()) {
        showGenerateContactsPermission.value = true
        return
    }

    // The preset ranges below are only defaults handed to RandomCallDurationProvider together with
    // the custom hour, minute and second bounds. Preset 1, for example, supplies 60 to 659
    // seconds.
    val durationPreset = durationOption.intValue
    // Preset duration ranges in seconds
    val (defaultMin, defaultMax) = when (durationPreset) {
        1 -> 60 to 659
        2 -> 600 to 4800
        else -> 10 to 60
    }
    // Repeats apply only in batch mode 0; any other mode passes 0. Option 0 of answered means
    // answered. The gap lambda reads the states anew each time the planner asks for a gap.
    val plannedCalls = planCallRecords(
        contacts = targets,
        firstTimeMillis = callTimeMs,
        repeatCount = if (batchMode.intValue == 0) repeatCount.intValue else 0,
        answered = answered.intValue == 0,
        nextDurationSeconds = RandomCallDurationProvider(
            defaultMin,
            defaultMax,
            durationOption,
            durationUseHour,
            durationUseMin,
            durationUseSec,
            durationHourMin,
            durationHourMax,
            durationMinMin,
            durationMinMax,
            durationSecMin,
            durationSecMax,
        ),
        nextGapSeconds = {
            nextCallGapSeconds(
                batchMode = batchMode,
                repeatGapMinutes = repeatGapMinutes,
                batchGap = batchGap,
                gapMin = gapMin,
                gapMax = gapMax,
                gapUnit = gapUnit,
            )
        },
    )
    // A custom time in the past yields no simulation unless gaps push some planned call to or
    // beyond baseTimeMs.
    val useSimulatedCalls = simulateCallUi.intValue == 0 &&
        plannedCalls.any { it.timeMillis >= baseTimeMs }
    // Rejected before anything is written, so the user can retry without duplicate log entries.
    if (useSimulatedCalls && SimulatedCallOverlayService.hasActiveSimulation()) {
        message.value = "还有模拟通话等待完成，可稍后再开启新的模拟通话"
        return
    }
    if (useSimulatedCalls && !Settings.canDrawOverlays(context)) {
        showOverlayPermissionDialog.value = true
        return
    }

    val simulatedCalls = mutableListOf<SimulatedCall>()
    // One typed location is used for the whole batch only in batch mode 0 and only when the
    // trimmed text is non-empty. Otherwise each number is looked up.
    val batchFixedLocation = callLocation.value.trim()
        .takeIf { batchMode.intValue == 0 && it.isNotEmpty() }
    val locationCache = mutableMapOf<String, String?>()
    var success = 0
    var lastFailure: WriteResult? = null
    for (planned in plannedCalls) {
        val contact = planned.contact
        val number = contact.number
        // Cached lookups include numbers without a known region
        val location = batchFixedLocation ?: if (locationCache.containsKey(number)) {
            locationCache[number]
        } else {
            MobileNumberRegions.lookup(context, number).also { locationCache[number] = it }
        }
        val result = CallLogHelper.insertCallRecord(
            context = context,
            number = number,
            name = contact.name.takeIf { it.isNotBlank() },
            isIncoming = callType.intValue == 0,
            isAnswered = answered.intValue == 0,
            callTimeMillis = planned.timeMillis,
            durationSeconds = planned.durationSeconds,
            simSlotIndex = selectedSim,
            recordingUri = selectedRecording,
            recordingName = recordingName.orEmpty(),
            markNew = remindIncoming.intValue == 0,
            geocodedLocation = location,
        )
        // Every written record is counted. Only records at or after baseTimeMs are queued for
        // simulation, and a contact is added only when none already exists for that number.
        if (result == WriteResult.WRITTEN) {
            onInsertSuccess()
            success++
            if (useSimulatedCalls && planned.timeMillis >= baseTimeMs) {
                simulatedCalls += SimulatedCall(
                    timeMillis = planned.timeMillis,
                    number = number,
                    name = contact.name,
                    location = location.orEmpty(),
                    incoming = callType.intValue == 0,
                    answered = answered.intValue == 0,
                    simSlot = selectedSim,
                )
            }
            if (needGenerateContacts && contact.name.isNotBlank() && !ContactsHelper.contactExistsByNumber(context, number)) {
                ContactsHelper.insertContact(context, contact.name, number, GeneratedContactSource.CALL)
            }
        } else {
            lastFailure = result
            // A provider rejection skips just this record. Any other failure stops the loop,
            // leaving the remaining planned calls unwritten.
            if (result != WriteResult.PROVIDER_REJECTED) break
        }
    }
    // The message depends only on the last failure. With at least one success, earlier failures
    // are not reported here.
    if (success == 0) {
        message.value = when (lastFailure) {
            WriteResult.SIM_UNAVAILABLE -> "无法匹配所选电话卡，可切换到默认卡后重试"
            WriteResult.ACCESS_DENIED -> "系统未允许写入通话记录，请检查应用的通话记录权限"
            else -> "系统未保存通话记录，请检查号码或电话应用后重试"
        }
        return
    }
    writtenCalls.intValue = success
    // writtenCalls can be smaller than requestedCalls when records were rejected or the loop
    // stopped early.
    requestedCalls.intValue = plannedCalls.size
    simulationUnavailable.value = false
    if (simulatedCalls.isNotEmpty()) {
        // A null id means the simulation could not be started. The records stay written and
        // simulationUnavailable is set before falling through to the success flag.
        pendingSimulationId.value = launchSimulatedCalls(
            context,
            simulateRing,
            simulateVibrate,
            simulatedCalls,
        )
        if (pendingSimulationId.value != null) {
            message.value = "通话记录已写入，模拟通话将在设定时间显示"
            return
        }
        simulationUnavailable.value = true
    }
    showGenerationSuccess.value = true
}
