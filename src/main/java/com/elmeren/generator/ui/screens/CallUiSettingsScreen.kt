/*
 * Shows a settings page where the simulated call screen's style and preview resolution are chosen,
 * with live thumbnails of the first call stage and the connected stage, and a full-screen dialog
 * for either one. Style and resolution live in saveable local state seeded from SettingsStore and
 * are written back only by the check button. A wallpaper, in contrast, is saved or cleared at once
 * through SimulatedCallWallpaper. A wallpaperVersion counter is bumped after each change so that
 * hasWallpaper is re-read and every embedded call view is rebuilt.
 */
package com.elmeren.generator.ui.screens

import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.elmeren.generator.data.CallUiStyle
import com.elmeren.generator.data.SettingsStore
import com.elmeren.generator.overlay.SimulatedCall
import com.elmeren.generator.overlay.SimulatedCallStage
import com.elmeren.generator.overlay.SimulatedCallWallpaper
import com.elmeren.generator.overlay.createSimulatedCallView
import com.elmeren.generator.ui.theme.BackgroundBottom
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each entry is width x height, and the when that sets previewAspect must list the same strings.
 * For example, 1080/2340 ≈ 0.4615 is the else ratio, 720/1600 = 0.45 and 1176/2400 = 0.49. A new
 * entry not added there falls back to the 2340x1080 ratio.
 */
private val previewResolutions = listOf("2340x1080", "1600x720", "2400x1176")

/**
 * The optional preview Bundle is read for the keys name, number, location and incoming. A null
 * Bundle gives a sample contact on the incoming stage. onBack is called both by the back arrow,
 * which saves nothing, and by the save button after it has written the settings.
 */
@Composable
fun CallUiSettingsScreen(preview: Bundle? = null, onBack: () -> Unit) {
    val context = LocalContext.current
    // These are read from SettingsStore only on first composition; rememberSaveable then keeps
    // unsaved edits across configuration changes until the save button persists them.
    var style by rememberSaveable { mutableStateOf(SettingsStore.getCallUiStyle(context)) }
    var resolution by rememberSaveable { mutableStateOf(SettingsStore.getCallUiResolution(context)) }
    var showStyles by rememberSaveable { mutableStateOf(false) }
    // The value itself means nothing; only its changes matter, as the remember key below and as
    // part of CallViewPreview's key.
    var wallpaperVersion by rememberSaveable { mutableIntStateOf(0) }
    // Re-queries the stored wallpaper only when the version changes, not on every recomposition.
    val hasWallpaper = remember(wallpaperVersion) { SimulatedCallWallpaper.hasSelection(context) }
    val scope = rememberCoroutineScope()
    // A null uri means the picker was cancelled, and then nothing changes.
    val wallpaperPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // The copy runs on the IO dispatcher, and the version is bumped only after it
            // finishes, so the rebuilt previews already see the saved image.
            scope.launch {
                withContext(Dispatchers.IO) { SimulatedCallWallpaper.saveSelection(context, uri) }
                wallpaperVersion++
            }
        }
    }
    // Null hides the dialog; any other value is the stage it shows. Being saveable, an open dialog
    // survives rotation.
    var fullPreview by rememberSaveable { mutableStateOf<SimulatedCallStage?>(null) }
    val hasPreviewArgs = preview != null
    val initialName = preview?.getString("name").orEmpty()
    val initialNumber = preview?.getString("number").orEmpty()
    // The sample contact is used only when both fields are blank. With name "A" and a blank
    // number, the number becomes the sample number and the name stays "A". With a blank name and a
    // given number, the name stays empty.
    val placeholder = initialNumber.isBlank() && initialName.isBlank()
    val displayNumber = initialNumber.ifBlank { "138 0000 0000" }
    val displayName = if (placeholder) "示例联系人" else initialName
    val call = SimulatedCall(
        timeMillis = 0,
        number = displayNumber,
        name = displayName,
        location = preview?.getString("location").orEmpty(),
    )
    // preview is non-null here because && short-circuits on hasPreviewArgs. A missing
    // "incoming" key reads as true, so dialing is used only when the flag is explicitly false.
    val firstStage = if (hasPreviewArgs && !preview!!.getBoolean("incoming", true)) {
        SimulatedCallStage.DIALING
    } else {
        SimulatedCallStage.INCOMING
    }
    // Width / height ratio of the selected preview resolution
    val previewAspect = when (resolution) {
        "1600x720" -> 0.45f
        "2400x1176" -> 0.49f
        else -> 0.46153846f
    }
    // The toolbar and the scrolling body stack here; the dialog further down is composed outside
    // this column.
    Column(
        Modifier
            .fillMaxSize()
            .background(BackgroundBottom),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leaves without writing style or resolution, so edits made on this page are dropped.
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
            }
            Text(
                "通话界面",
                Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Persists both choices, then leaves. The wallpaper is not part of this because it was
            // already stored when picked or cleared.
            Button(onClick = {
                SettingsStore.setCallUiStyle(context, style)
                SettingsStore.setCallUiResolution(context, resolution)
                onBack()
            }) { Icon(Icons.Default.Check, "保存并退出") }
        }
        // Only the body scrolls; the toolbar above stays fixed.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f)) {
                            // Toggles the menu rather than only opening it, so a second tap on the
                            // label closes it.
                            Row(
                                Modifier
                                    .clickable(role = Role.Button) { showStyles = !showStyles }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    style.label,
                                    color = TextPrimary,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Icon(
                                    Icons.Default.ArrowDropDown,
                                    "选择通话风格",
                                    tint = TextSecondary,
                                )
                            }
                            // The menu anchors to the enclosing Box. Choosing an entry changes
                            // only local state, which the thumbnails pick up at once through their
                            // key.
                            DropdownMenu(showStyles, { showStyles = false }) {
                                CallUiStyle.entries.forEach { option ->
                                    DropdownMenuItem(
                                        text = { Text(option.label) },
                                        onClick = {
                                            style = option
                                            showStyles = false
                                        },
                                    )
                                }
                            }
                        }
                        // Opens the dialog on the incoming or dialing stage, whichever the Bundle
                        // selected.
                        IconButton(onClick = { fullPreview = firstStage }) {
                            Icon(Icons.Default.Fullscreen, "全屏预览")
                        }
                    }
                    // For AUTO, shows the label of the style it resolves to.
                    if (style == CallUiStyle.AUTO) {
                        Text(
                            "当前使用${style.resolved().label}",
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                    }
                    // Compares the resolved style, so the wallpaper buttons also appear when AUTO
                    // resolves to HUAWEI.
                    if (style.resolved() == CallUiStyle.HUAWEI) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // ImageOnly limits the system picker to images.
                            TextButton(onClick = { wallpaperPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("上传锁屏壁纸") }
                            if (hasWallpaper) {
                                // Unlike saving, clearing runs directly on the main thread before
                                // the version bump.
                                TextButton(onClick = {
                                    SimulatedCallWallpaper.clearSelection(context)
                                    wallpaperVersion++
                                }) { Text("恢复默认") }
                            }
                        }
                    }
                    Text("预览尺寸", color = TextSecondary, fontSize = 13.sp)
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Selection is plain string equality. If the stored resolution is not in
                        // the list, no chip is highlighted and the aspect uses the else ratio.
                        previewResolutions.forEach { value ->
                            val isSelected = resolution == value
                            // The clip matches the Surface shape so the click ripple stays inside
                            // the rounded corners.
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable(role = Role.Button) { resolution = value },
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSelected) {
                                    Color(0xFFE7F1FF)
                                } else {
                                    BackgroundBottom
                                },
                            ) {
                                Text(
                                    text = value,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp),
                                    color = if (isSelected) TextPrimary else TextSecondary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center,
                                )
                            }
                        }
                    }
                }
            }
            // Two thumbnails: the Bundle-chosen first stage and the connected stage. Tapping
            // either opens it full screen.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                listOf(firstStage, SimulatedCallStage.CONNECTED).forEach { previewStage ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clickable(role = Role.Button) { fullPreview = previewStage },
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // aspectRatio derives each thumbnail's height from its half-row width;
                        // compact is set only here, not in the dialog.
                        CallViewPreview(
                            style = style,
                            call = call,
                            stage = previewStage,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(previewAspect)
                                .clip(RoundedCornerShape(20.dp)),
                            compact = true,
                            wallpaperVersion = wallpaperVersion,
                        )
                        // The else branch covers INCOMING and any other stage value.
                        Text(
                            when (previewStage) {
                                SimulatedCallStage.CONNECTED -> "通话中预览"
                                SimulatedCallStage.DIALING -> "拨号页预览"
                                else -> "来电页预览"
                            },
                            color = TextSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
    // The dialog stays open until it is dismissed or closed, and it follows style changes because
    // it reads the same state.
    fullPreview?.let { previewStage ->
        Dialog(
            onDismissRequest = { fullPreview = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // With the platform default width turned off, these fractions size the dialog to 88%
            // of the window in each direction.
            Column(
                Modifier
                    .fillMaxWidth(0.88f)
                    .fillMaxHeight(0.88f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) gives the view all the height left over after the close button.
                CallViewPreview(
                    style = style,
                    call = call,
                    stage = previewStage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp)),
                    wallpaperVersion = wallpaperVersion,
                )
                TextButton(onClick = { fullPreview = null }) { Text("关闭") }
            }
        }
    }
}

/**
 * Hosts the View built by createSimulatedCallView. compact is passed on as is.
 */
@Composable
private fun CallViewPreview(
    style: CallUiStyle,
    call: SimulatedCall,
    stage: SimulatedCallStage,
    modifier: Modifier,
    compact: Boolean = false,
    wallpaperVersion: Int = 0,
) {
    // Recreate the view whenever any input (including the wallpaper) changes
    key(style, call, stage, compact, wallpaperVersion) {
        // The factory runs only once for each key instance, and there is no update lambda. New
        // inputs reach the view only because the surrounding key discards it and builds a fresh
        // one.
        AndroidView(
            factory = { ctx ->
                createSimulatedCallView(
                    context = ctx,
                    style = style,
                    call = call,
                    stage = stage,
                    compact = compact,
                )
            },
            modifier = modifier,
        )
    }
}
