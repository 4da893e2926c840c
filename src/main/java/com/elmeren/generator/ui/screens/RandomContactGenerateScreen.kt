/*
 * Builds a batch of random contacts, each a phone number with an optional random name, and hands
 * it back to the previous back-stack entry. The settings and the generated list are held in
 * rememberSaveable state. The chosen city is stored as a tab-separated string, written by
 * encodeCityItem and read by decodeCityItem, and the list is persisted through
 * BatchContactsSnapshotListSaver. A city picked on the "city_picker" route comes back through the
 * "selected_city" key of the "random_contact" entry's SavedStateHandle, is normalized and stored,
 * and the key is then removed. Each generate click replaces the whole list, and import writes it
 * into GenerationRecipients.batch before popping back.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.CityData
import com.elmeren.generator.data.CityItem
import com.elmeren.generator.data.RandomNameData
import com.elmeren.generator.ui.theme.borderGray
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary

/**
 * Upper bound for the number of contacts per batch; both generate buttons clamp the typed count
 * into 1..MAX_COUNT, so typing 80 yields 50 and typing 0 yields 1.
 */
private const val MAX_COUNT = 50

/** 批量联系人列表持久化 */
private val BatchContactsSnapshotListSaver = Saver<SnapshotStateList<BatchContact>, List<String>>(
    save = { list -> list.map { "${it.name}\t${it.number}" } },
    restore = { list ->
        mutableStateListOf<BatchContact>().apply {
            // Each saved entry is "name\tnumber" and is split at the first tab only. The number
            // keeps only its digits and must then be 11 digits starting with "1". For example
            // "Li\t138 0000 1111" becomes "13800001111" and is kept, while a 10-digit number is
            // dropped. If every entry is dropped, the screen restores to its empty, pre-generation
            // state.
            addAll(list.mapNotNull { s ->
                val i = s.indexOf('\t')
                // An entry without a tab cannot be split into name and number, so it is skipped
                // instead of failing the whole restore.
                if (i < 0) null else {
                    val number = s.substring(i + 1).filter { it.isDigit() }
                    if (number.length != 11 || !number.startsWith("1")) null
                    else BatchContact(name = s.substring(0, i), number = number)
                }
            })
        }
    }
)

/** CityItem 与字符串互转，用于 rememberSaveable 持久化 */
private fun encodeCityItem(item: CityItem?): String =
    if (item == null) "" else "${item.name}\t${item.prefix}\t${item.heads7.joinToString("|")}"

/**
 * Reverses encodeCityItem, but prefers live CityData over the saved fields. For a name that
 * CityData knows, its prefix is used, and its heads7 list replaces the saved one when that list is
 * non-empty. An empty string maps back to null, matching the null case of encodeCityItem.
 */
private fun decodeCityItem(saved: String): CityItem? {
    if (saved.isEmpty()) return null
    val parts = saved.split("\t")
    // Needs at least name and prefix; a string with only a name is treated as no selection.
    if (parts.size < 2) return null
    val cityName = parts[0]
    val city = CityData.findCityByName(cityName)
    val heads7 = when {
        // Saved heads keep only entries that are exactly seven digits; other pieces between the
        // "|" separators are discarded.
        parts.size >= 3 -> parts[2].split("|").filter { it.length == 7 && it.all { c -> c.isDigit() } }
        else -> emptyList()
    }.let { saved ->
        if (city != null && city.heads7.isNotEmpty()) city.heads7 else saved
    }.ifEmpty { emptyList() }
    // For an unknown city the prefix is the first three digits of the saved field, so "13a9" gives
    // "139". Fewer than three digits, such as "1", fall back to "138".
    val prefix = city?.prefix ?: parts.getOrNull(1).orEmpty().filter { it.isDigit() }.take(3).let { if (it.length >= 3) it else "138" }
    return CityItem(name = cityName, prefix = prefix, heads7 = heads7)
}

@Composable
fun RandomContactGenerateScreen(
    navController: NavController
) {
    // Kept as raw text so the field can hold partial or invalid input; it is parsed only when a
    // generate button is pressed.
    var countStr by rememberSaveable { mutableStateOf("10") }
    var fixedLocation by rememberSaveable { mutableStateOf(false) }
    var selectedCityEncoded by rememberSaveable { mutableStateOf("") }
    // Re-decoded only when the encoded string changes. Because decoding consults CityData, a
    // restored selection picks up current CityData values for known cities.
    val selectedCity = remember(selectedCityEncoded) { decodeCityItem(selectedCityEncoded) }
    var generateName by rememberSaveable { mutableStateOf(true) }
    // The custom saver lets the generated batch survive configuration changes and saved-state
    // restoration, which a plain list could not.
    val batchContacts = rememberSaveable(saver = BatchContactsSnapshotListSaver) { mutableStateListOf<BatchContact>() }
    // Resolves this screen's own back-stack entry by route, so the route "random_contact" must be
    // on the back stack when the screen composes. The picker result is read from the
    // SavedStateHandle of this entry.
    val entry = remember(navController) { navController.getBackStackEntry("random_contact") }
    // Emits null until the city picker stores a "name\tprefix\theads" string under
    // "selected_city".
    val pickedCity by entry.savedStateHandle.getStateFlow<String?>("selected_city", null).collectAsState(null)

    // Runs whenever a new picked value arrives. It applies the same parsing rules as
    // decodeCityItem, stores the normalized city, and forces fixed location on.
    LaunchedEffect(pickedCity) {
        pickedCity?.let { nameAndPrefix ->
            val parts = nameAndPrefix.split("\t")
            // A value with fewer than two tab-separated parts is ignored and left in the
            // SavedStateHandle.
            if (parts.size >= 2) {
                val cityName = parts[0]
                val city = CityData.findCityByName(cityName)
                val heads7 = when {
                    parts.size >= 3 -> parts[2].split("|").filter { it.length == 7 && it.all { c -> c.isDigit() } }
                    else -> emptyList()
                }.let { saved ->
                    if (city != null && city.heads7.isNotEmpty()) city.heads7 else saved
                }.ifEmpty { emptyList() }
                val prefix = city?.prefix ?: parts.getOrNull(1).orEmpty().filter { it.isDigit() }.take(3).let { if (it.length >= 3) it else "138" }
                selectedCityEncoded = encodeCityItem(CityItem(name = cityName, prefix = prefix, heads7 = heads7))
                fixedLocation = true
                // Removing the key sets the flow back to null, so the effect relaunches harmlessly
                // and the same pick is not applied twice.
                entry.savedStateHandle.remove<String>("selected_city")
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 顶栏：返回 + 标题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(48.dp)
                    .clickable { navController.popBackStack() }
            )
            Text(
                "随机生成联系人",
                color = textPrimary,
                fontSize = 18.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            // 请选择生成人数
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("请选择生成:", color = textPrimary, fontSize = 15.sp)
                Spacer(Modifier.size(8.dp))
                Box(
                    modifier = Modifier
                        .widthIn(min = 48.dp)
                        .height(40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, borderGray, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    BasicTextField(
                        value = countStr,
                        onValueChange = { countStr = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                Text("人", color = textSecondary, fontSize = 15.sp, modifier = Modifier.padding(start = 4.dp))
            }

            Spacer(Modifier.height(12.dp))

            // 固定归属地 - 点击进入城市页面（开关打开时显示已选城市名）；切换开关以切换固定/随机生成
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("固定归属地", color = textPrimary, fontSize = 15.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (fixedLocation && selectedCity != null) {
                        // Shown only when fixed mode is on and a city is selected; tapping the
                        // name reopens the picker to change the city.
                        Text(
                            selectedCity.name,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .clickable { navController.navigate("city_picker") },
                            color = primaryBlue,
                            fontSize = 14.sp
                        )
                    }
                    // Turning the switch on opens the picker right away. If the user returns
                    // without picking, the switch stays on but selectedCity is null, so generation
                    // still uses random numbers. Turning it off clears the stored city.
                    Switch(
                        checked = fixedLocation,
                        onCheckedChange = { fixedLocation = it; if (it) navController.navigate("city_picker") else selectedCityEncoded = "" },
                        colors = SwitchDefaults.colors(checkedThumbColor = primaryBlue, checkedTrackColor = primaryBlue.copy(alpha = 0.5f))
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // 随机生成姓名
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("随机生成姓名", color = textPrimary, fontSize = 15.sp)
                Switch(
                    checked = generateName,
                    onCheckedChange = { generateName = it },
                    colors = SwitchDefaults.colors(checkedThumbColor = primaryBlue, checkedTrackColor = primaryBlue.copy(alpha = 0.5f))
                )
            }

            // An empty list shows the instructions and the single generate button; a non-empty
            // list shows the table with the regenerate and import buttons.
            if (batchContacts.isEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "随机生成联系人说明:\n1.选择需要生成的联系人数;\n2.选择是否需要固定归属地,不选择则根据号码的真实归属地显示;\n3.点击下方的「生成联系人」,随机生成姓名及号码;\n4.生成后,可修改人数后点「重新生成」,按当前人数重新生成一批号码。",
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(24.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(primaryBlue)
                        .clickable {
                            // A count that cannot be parsed defaults to 10; any parsed value is
                            // clamped, so "abc" gives 10 and "99" gives 50.
                            val count = countStr.toIntOrNull()?.coerceIn(1, MAX_COUNT) ?: 10
                            // The prefix is drawn once per click, so in random mode every number
                            // in the batch shares the same prefix.
                            val prefix = CityData.randomPrefix()
                            val list = (1..count).map {
                                // A fixed location takes effect only when a city was actually
                                // chosen; otherwise numbers come from the shared random prefix.
                                val number = if (fixedLocation && selectedCity != null)
                                    CityData.randomNumberFixedGeo(selectedCity.heads7)
                                else
                                    CityData.randomNumber(prefix)
                                BatchContact(
                                    name = if (generateName) RandomNameData.randomName() else "",
                                    number = number
                                )
                            }
                            // The list is cleared and refilled in place, so the saver-backed
                            // SnapshotStateList instance stays the same and the table recomposes
                            // with the new batch.
                            batchContacts.clear()
                            batchContacts.addAll(list)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text("生成联系人", color = Color.White, fontSize = 16.sp)
                }
            } else {
                // 列表头部
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text("序号", modifier = Modifier.width(40.dp), color = textSecondary, fontSize = 13.sp)
                    Text("姓名", modifier = Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
                    Text("电话", modifier = Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
                }
                // weight(1f) gives the list the leftover height of the column, so the button row
                // below stays on screen however long the batch is.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    itemsIndexed(
                        batchContacts,
                        key = IndexedContactKey
                    ) { index, item ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The index is zero-based, so one is added to show numbering from 1.
                            Text("${index + 1}", modifier = Modifier.width(40.dp), color = textPrimary, fontSize = 14.sp)
                            Text(item.name, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp)
                            Text(item.number, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 14.sp)
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFE53935))
                            .clickable {
                                // Unlike the first button, an unparsable count falls back to the
                                // current batch size, so clearing the field regenerates the same
                                // number of contacts.
                                val count = countStr.toIntOrNull()?.coerceIn(1, MAX_COUNT) ?: batchContacts.size
                                val prefix = CityData.randomPrefix()
                                val list = (1..count).map {
                                    val number = if (fixedLocation && selectedCity != null)
                                        CityData.randomNumberFixedGeo(selectedCity.heads7)
                                    else
                                        CityData.randomNumber(prefix)
                                    BatchContact(
                                        name = if (generateName) RandomNameData.randomName() else "",
                                        number = number
                                    )
                                }
                                batchContacts.clear()
                                batchContacts.addAll(list)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("重新生成", color = Color.White, fontSize = 16.sp)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(primaryBlue)
                            .clickable {
                                // With no previous entry there is no one to receive the batch, so
                                // the click does nothing.
                                val prev = navController.previousBackStackEntry ?: return@clickable
                                // The ViewModel is scoped to the previous entry, so that screen
                                // reads the same instance. A copy of the list is stored, not the
                                // live state list.
                                ViewModelProvider(prev)[GenerationRecipients::class.java].batch.value =
                                    batchContacts.toList()
                                navController.popBackStack()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("导入联系人", color = Color.White, fontSize = 16.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}
