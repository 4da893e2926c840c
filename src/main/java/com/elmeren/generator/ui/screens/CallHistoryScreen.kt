/*
 * Shows the call history tab as a top bar over a lazy list, reading the call log on the IO
 * dispatcher into two lists: every record, and the records not hidden in the app. A single refresh
 * counter drives every reload: resuming the screen, a permission result, a finished delete and the
 * retry button all bump it, and so does the RefreshObserver passed to the content observer. The
 * bumped value re-checks the read permission and restarts the load. Permission requests go through
 * one path: purpose opens the explanation dialog, and its confirm button launches the matching
 * request. Deletion goes through deleteRecords, whose operating flag both blocks repeat requests
 * and disables the delete button.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.elmeren.generator.data.CallHistoryRecord
import com.elmeren.generator.data.CallHistoryRepository
import com.elmeren.generator.data.HistorySummary
import com.elmeren.generator.data.callHistoryDate
import com.elmeren.generator.data.callHistoryDuration
import com.elmeren.generator.data.recentCallStart
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The call history pages' ink, date banner panel and card shape.
internal val AppInk = TextPrimary
internal val PanelBlue = Color(0xFFD3E4FB)
internal val CardShape = RoundedCornerShape(16.dp)

/**
 * True only when the runtime permission is currently granted; it is checked afresh on every call.
 */
internal fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Hides the records in the app or deletes them from the system call log, then reloads the list
 * and leaves the detail page of the number whose records are gone. A second request while one
 * runs is ignored.
 */
internal fun deleteRecords(
    scope: CoroutineScope,
    operating: MutableState<Boolean>,
    navController: NavController,
    repo: CallHistoryRepository,
    context: Context,
    deleting: List<CallHistoryRecord>,
    refresh: MutableIntState,
    fromSystem: Boolean,
) {
    // The flag is set on the calling thread before the coroutine starts, so a second tap that
    // comes before the first delete finishes is dropped rather than queued.
    if (operating.value) return
    operating.value = true
    scope.launch {
        // A negative count from performDelete is read as failure below; otherwise count is the
        // number reported in the toast.
        val count = withContext(Dispatchers.IO) { performDelete(fromSystem, repo, deleting) }
        // Cleared before the result is checked, so the failure path and the success path both
        // re-enable the delete button.
        operating.value = false
        // On failure there is no refresh and no pop, so the user stays on the detail page with the
        // records unchanged.
        if (count < 0) {
            Toast.makeText(context, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return@launch
        }
        Toast.makeText(
            context,
            if (fromSystem) "已从系统删除 $count 条通话记录" else "已在 App 内隐藏 $count 条通话记录",
            Toast.LENGTH_SHORT,
        ).show()
        // Bumping the counter changes version in CallHistoryScreen, which reruns its load so the
        // list no longer shows the removed calls.
        refresh.intValue = refresh.intValue + 1
        navController.popBackStack()
    }
}

/**
 * The call history tab: LIST groups the visible calls by number, SUMMARY counts the last 30 days
 * per day, DETAIL shows the calls of the number of record [id] and hides or deletes them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallHistoryScreen(navController: NavController, page: CallHistoryPage, id: Long? = null) {
    val context = LocalContext.current
    val repo = remember(context) { CallHistoryRepository(context) }
    val scope = rememberCoroutineScope()
    // Only ever incremented; its value matters only as a key that changes.
    val refresh = remember { mutableIntStateOf(0) }
    val operating = remember { mutableStateOf(false) }
    val showDelete = remember(ShowDeleteState)
    // Non-null while the permission explanation dialog is shown; it holds which permission that
    // dialog asks for.
    val purpose = remember { mutableStateOf<PermissionPurpose?>(null) }
    // Set only by the read request's result, and it reveals the system settings button.
    var denied by remember { mutableStateOf(false) }
    // Both lists of one read: all records of the call log and those not hidden in the app.
    var history by remember { mutableStateOf<Pair<List<CallHistoryRecord>, List<CallHistoryRecord>>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Reading intValue here makes this composition depend on refresh, so each bump recomposes and
    // re-keys the granted check and the LaunchedEffect below.
    val version = refresh.intValue
    // Re-evaluated on each refresh, so a grant made in the system settings is noticed once
    // ON_RESUME bumps the counter.
    val granted = remember(version) { context.hasPermission(Manifest.permission.READ_CALL_LOG) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on granted, so the effect restarts when the permission is first granted and the
    // content observer can then be registered.
    DisposableEffect(context, lifecycle, granted) {
        val observer = RefreshObserver(refresh, Handler(Looper.getMainLooper()))
        // Registration is only tried with the permission, and runCatching turns a thrown failure
        // into registered = false instead of a crash.
        val registered = granted && runCatching {
            context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer)
        }.isSuccess
        // Coming back from the system settings or the dialer reloads the list.
        val events = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh.intValue = refresh.intValue + 1
        }
        lifecycle.addObserver(events)
        // DisposableEffect must end with its dispose result. This object is handed everything the
        // effect set up, together with whether the content observer was actually registered.
        CallHistoryObserverDisposable(registered, context, observer, lifecycle, events)
    }

    // Restarts on every refresh bump. A restart cancels a load still running, so only the latest
    // load's result is stored.
    LaunchedEffect(version, granted) {
        if (!granted) return@LaunchedEffect
        val loaded = withContext(Dispatchers.IO) { snapshotCallHistory(repo) }
        // A failed load keeps the previous history. The failed branch is checked before the page
        // branches, so the error message still replaces the old list.
        failed = loaded == null
        if (loaded != null) history = loaded
    }

    // Both outcomes bump the counter, so granted is re-checked and, if granted, the first load
    // starts.
    val readLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        denied = !ok
        refresh.intValue = refresh.intValue + 1
    }
    val records = history?.first.orEmpty()
    val visible = history?.second.orEmpty()
    // Looked up only among visible records. An id that is hidden or gone leaves selected null, and
    // the page shows its "no longer in list" message.
    val selected = visible.firstOrNull { it.id == id }
    val group = visible.filter { it.numberKey == selected?.numberKey }
    // Deleting from the system also takes this number's calls that are hidden in the app.
    val systemGroup = records.filter { it.numberKey == selected?.numberKey }
    // Only a granted write permission deletes, and the delete covers systemGroup. A refusal only
    // shows a toast.
    val writeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            deleteRecords(scope, operating, navController, repo, context, systemGroup, refresh, fromSystem = true)
        } else {
            Toast.makeText(context, "未获得写入通话记录权限，未删除", Toast.LENGTH_SHORT).show()
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Text(
                    when (page) {
                        CallHistoryPage.LIST -> "通话记录"
                        CallHistoryPage.SUMMARY -> "最近 30 天统计"
                        CallHistoryPage.DETAIL -> "通话详情"
                    },
                    fontWeight = FontWeight.Bold,
                )
            },
            modifier = Modifier.background(recordFormHeaderBrush),
            navigationIcon = if (page == CallHistoryPage.LIST) noNavigationIcon else {
                { IconButton(onClick = { navController.popBackStack() }, content = historyBackIcon) }
            },
            actions = {
                if (page == CallHistoryPage.LIST && granted) {
                    // Hidden without the read permission, since the summary page would have
                    // nothing to count.
                    TextButton(
                        onClick = { navController.navigate("call_history_summary", DetailNav) },
                        content = summaryButtonLabel,
                    )
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = Color.White,
                navigationIconContentColor = Color.White,
                actionIconContentColor = Color.White,
            ),
        )
        // weight(1f) gives the list the remaining height, so the delete button below stays on
        // screen.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Added before the state branches, so these shortcuts show even without permission, on
            // error and while loading.
            if (page == CallHistoryPage.LIST) item { ContactArchiveShortcuts(navController) }
            when {
                // The branches are ordered: missing permission first, then a failed read, then
                // loading, and only then the page content.
                !granted -> item {
                    Column {
                        HistoryMessage(PermissionPurpose.READ_CALL_HISTORY.explanation)
                        Button(
                            onClick = { purpose.value = PermissionPurpose.READ_CALL_HISTORY },
                            modifier = Modifier.fillMaxWidth(),
                            content = allowReadCallLogLabel,
                        )
                        // Once the request is refused, the system may no longer ask: offer its settings.
                        if (denied) {
                            // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity
                            // context. The package Uri opens this app's own details page.
                            TextButton(
                                onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                content = openSystemSettingsLabel,
                            )
                        }
                    }
                }
                failed -> item {
                    Column {
                        HistoryMessage("通话记录暂时无法读取")
                        TextButton(
                            onClick = { refresh.intValue = refresh.intValue + 1 },
                            modifier = Modifier.fillMaxWidth(),
                            content = retryReadLabel,
                        )
                    }
                }
                // With permission granted and no failure, a null history means the first load has
                // not finished yet.
                history == null -> item(content = readingHistoryMessage)
                page == CallHistoryPage.LIST -> {
                    // groupBy keeps first-seen order. For example, visible numbers A, B, A give
                    // the groups [A, A] and [B], and the first card reads "… · 共 2 次".
                    val numbers = visible.groupBy { it.numberKey }.values.toList()
                    if (numbers.isEmpty()) item(content = noHistoryMessage)
                    // numberKey is unique per group, so it makes a stable item key. Each card
                    // shows the group's first record in list order and opens the detail page by
                    // that record's id.
                    items(numbers, key = { it.first().numberKey }) { calls ->
                        val latest = calls.first()
                        HistoryRecordCard(latest, "${latest.kind} · 共 ${calls.size} 次") {
                            navController.navigate("call_history_detail/${latest.id}", DetailNav)
                        }
                    }
                }
                page == CallHistoryPage.SUMMARY -> {
                    // Read on every recomposition, so the window moves with the clock and is not
                    // fixed at the first load.
                    val now = System.currentTimeMillis()
                    val start = recentCallStart(now)
                    // The range is inclusive at both ends, so a call exactly at start or exactly
                    // now is counted.
                    val recent = visible.filter { it.time in start..now }
                    // groupBy already keeps first-seen order, and copying into a LinkedHashMap
                    // keeps the days in that order as well.
                    val days = LinkedHashMap(recent.groupBy { callHistoryDate(it.time, "yyyy.MM.dd") })
                    historyStatsItems(start, now, HistorySummary.from(recent), days)
                    // Added after the stats items, so an empty window still shows the zero summary
                    // above this message.
                    if (recent.isEmpty()) item(content = noRecentCallsMessage)
                }
                selected == null -> item { HistoryMessage("该号码的通话记录已不在列表中") }
                else -> {
                    // The item classes are called, not handed over: a class's composable invoke
                    // is not the lambda form that the lazy list calls.
                    item { HistoryDetailItem(selected, group)(this) }
                    item(content = callDetailsTitle)
                    // One row per call in group, addressed by index.
                    items(group.size, contentType = HistoryItemsContentType(HistoryItemsNullKey, group)) {
                        HistoryItemsContent(group)(this, it)
                    }
                }
            }
        }
        // Shown only on a detail page whose record is still visible. While a delete runs it is
        // disabled and its label changes.
        if (page == CallHistoryPage.DETAIL && selected != null) {
            Button(
                onClick = { showDelete.value = true },
                enabled = !operating.value,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFAA3735)),
            ) { Text(if (operating.value) "处理中…" else "删除该号码的通话记录") }
        }
    }

    if (showDelete.value) {
        // The in-app option is given group, the visible calls only. The system option is given
        // systemGroup, which also holds this number's hidden calls, and purpose as well.
        AlertDialog(
            onDismissRequest = HideDeleteAction(showDelete),
            title = deleteDialogTitle,
            text = deleteDialogText,
            confirmButton = {
                Row {
                    TextButton(
                        onClick = DeleteGroupAction(group, showDelete, scope, operating, navController, repo, refresh, context),
                        content = hideInAppLabel,
                    )
                    TextButton(
                        onClick = DeleteSystemGroupAction(
                            context, systemGroup, showDelete, scope, operating, navController, repo, refresh, purpose,
                        ),
                        content = deleteFromSystemLabel,
                    )
                }
            },
            dismissButton = { TextButton(onClick = HideDeleteAction(showDelete), content = cancelDeleteLabel) },
        )
    }

    // Confirming clears purpose first, which closes this dialog. DELETE_CALL_HISTORY asks for
    // WRITE_CALL_LOG, and every other purpose asks for READ_CALL_LOG.
    purpose.value?.let { asked ->
        PermissionExplanationDialog(
            purpose = asked,
            onDismiss = { purpose.value = null },
            onConfirm = {
                purpose.value = null
                if (asked == PermissionPurpose.DELETE_CALL_HISTORY) {
                    writeLauncher.launch(Manifest.permission.WRITE_CALL_LOG)
                } else {
                    readLauncher.launch(Manifest.permission.READ_CALL_LOG)
                }
            },
        )
    }
}

/**
 * Centered, padded secondary text used for the permission, error, loading and empty states.
 */
@Composable
internal fun HistoryMessage(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = textSecondary,
        textAlign = TextAlign.Center,
    )
}

/** A white rounded card whose content is stacked in a column. */
@Composable
internal fun HistoryCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = CardShape, color = Color.White) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/** One call: who, its label, when and, if connected, how long. Tappable when onClick is given. */
@Composable
internal fun HistoryRecordCard(record: CallHistoryRecord, label: String, onClick: (() -> Unit)? = null) {
    // Without onClick there is no clickable modifier, so the card gives no ripple and no touch
    // feedback.
    Surface(
        modifier = if (onClick == null) Modifier else Modifier.clickable(onClick = onClick),
        shape = CardShape,
        color = Color.White,
    ) {
        // The left column takes all the width the date column does not need, so long titles shrink
        // while the time stays whole.
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(record.title, color = AppInk, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(label, color = textSecondary, fontSize = 13.sp)
            }
            Column {
                Text(callHistoryDate(record.time, "MM-dd HH:mm"), color = textSecondary, fontSize = 13.sp)
                // Unconnected calls show only their time and no duration line.
                if (record.connected) Text(callHistoryDuration(record.seconds), color = textSecondary, fontSize = 13.sp)
            }
        }
    }
}

/** Counts, connect rate, average and the duration buckets of one set of calls. */
@Composable
internal fun HistoryStatsCard(name: String, summary: HistorySummary) {
    HistoryCard {
        Text(name, color = AppInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        MetricRow(
            listOf(
                "通话" to "${summary.total} 次",
                "来电" to "${summary.incoming} 次",
                "去电" to "${summary.outgoing} 次",
                "未接" to "${summary.missed} 次",
            ),
        )
        MetricRow(
            listOf(
                "拒接" to "${summary.rejected} 次",
                "接通率" to "${summary.rate}%",
                "平均时长" to callHistoryDuration(summary.average),
            ),
        )
        // zip stops at the shorter of the two lists. chunked(4) then makes rows of up to four, so
        // six buckets give a row of four and a row of two, and each of those two takes half the
        // width.
        HistorySummary.bucketNames.zip(summary.buckets) { bucket, count -> bucket to "$count 次" }
            .chunked(4)
            .forEach { MetricRow(it) }
    }
}

/** Label and value pairs side by side, each taking an equal share of the width. */
@Composable
internal fun MetricRow(metrics: List<Pair<String, String>>) {
    // Each entry gets weight 1, so three metrics get a third each. An empty list draws an empty
    // row.
    Row(Modifier.fillMaxWidth()) {
        metrics.forEach { (label, value) ->
            Column(Modifier.weight(1f)) {
                Text(value, color = AppInk, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(label, color = textSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * This and the text composables below are wrapped by the top-level slot lambdas, such as
 * summaryButtonLabel, that the screen passes to its buttons, dialog and back icon.
 */
@Composable
internal fun SummaryButtonText() {
    Text("30 天统计", color = Color.White)
}

@Composable
internal fun DeleteFromSystemText() {
    // Uses the same red as the delete button, marking the action that cannot be undone.
    Text("从系统删除", color = Color(0xFFAA3735))
}

@Composable
internal fun CancelDeleteText() {
    Text("取消")
}

@Composable
internal fun DeleteDialogTitleText() {
    Text("删除该号码的通话记录？")
}

@Composable
internal fun DeleteDialogBodyText() {
    Text("仅在 App 内隐藏：只从本应用的列表中移除，系统通话记录保留。\n从系统删除：同时删除手机系统通话记录中的这些通话，无法恢复。")
}

@Composable
internal fun HistoryBackIcon() {
    // The content description gives screen readers a label for the icon-only back button.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

@Composable
internal fun AllowReadCallLogText() {
    Text("允许读取通话记录")
}
