/*
 * Shows a searchable list of the device's contacts, grouped under index letters with check
 * circles, and hands the chosen ones back to the previous screen. Once READ_CONTACTS is granted,
 * contacts are loaded on an IO thread, cleaned, de-duplicated and sorted. A query filter then
 * feeds buildRows, which puts a letter header before each group of contact rows. A map from letter
 * to row index lets the side index scroll the list. Selection is kept as a list of string keys,
 * capped at MAX_SELECT_COUNT by select-all and again at import, and import writes the chosen
 * contacts into a GenerationRecipients view model held by the previous back stack entry before
 * popping back.
 */
package com.elmeren.generator.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.icu.text.Transliterator
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.data.ContactsHelper
import com.elmeren.generator.ui.components.PermissionExplanationDialog
import com.elmeren.generator.ui.components.PermissionPurpose
import com.elmeren.generator.ui.theme.borderGray
import com.elmeren.generator.ui.theme.primaryBlue
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cap on selected contacts, checked by the select-all handler and again by take() when importing.
 */
internal const val MAX_SELECT_COUNT = 100
/**
 * Side index entries; '#' matches the bucket firstLetter returns for names without an A-Z initial.
 */
private val LETTERS = ('A'..'Z').toList() + '#'

/**
 * Owns all screen state and passes values and callbacks down to the stateless bars, rows and index
 * below.
 */
@Composable
fun BatchContactPickerScreen(
    navController: NavController
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Contacts are identified by UiContact.key, not by object, so a selection stays matched across
    // filtering and row rebuilds; as a snapshot list, each change recomposes the counter, the
    // check marks and allChecked.
    val selectedKeys = remember { mutableStateListOf<String>() }
    // Stays empty until permission is granted and the load finishes, which is what the empty-state
    // branch below tests.
    var allContacts by remember { mutableStateOf<List<UiContact>>(emptyList()) }
    // rememberSaveable keeps the explanation dialog open across configuration changes.
    var showPermissionExplanation by rememberSaveable { mutableStateOf(false) }
    // Seeded from a direct permission check, so a user who already granted access skips the dialog
    // and loading starts at once; afterwards only the launcher callback changes it.
    var hasContactsPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Storing true here changes the LaunchedEffect key, which starts the contact load.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasContactsPermission = granted
        if (!granted) {
            Toast.makeText(context, "需要通讯录权限才能导入", Toast.LENGTH_SHORT).show()
        }
    }
    var query by remember { mutableStateOf("") }

    // Keyed on the permission flag. It loads at start when access is already granted, or once the
    // grant arrives, off the main thread.
    LaunchedEffect(hasContactsPermission) {
        if (hasContactsPermission) {
            // loadUiContacts reads the provider and runs a transliterator for every name, so it
            // runs on Dispatchers.IO; the state is then assigned back on the effect's own context.
            allContacts = withContext(Dispatchers.IO) { loadUiContacts(context) }
        }
    }

    // Recomputed only when the contacts or the query change. A blank or whitespace query shows
    // everything. Numbers were stripped of spaces and dashes at load, so "5550" matches a stored
    // "555-0123".
    val filtered = remember(allContacts, query) {
        val q = query.trim()
        if (q.isEmpty()) allContacts else allContacts.filter {
            it.name.contains(q, ignoreCase = true) || it.number.contains(q)
        }
    }

    // filtered keeps the sorted order, so buildRows emits one header per letter group.
    val rows = remember(filtered) { buildRows(filtered) }
    // First row index of each letter header, used by the side index to scroll
    val letterFirstIndex = remember(rows) {
        val map = linkedMapOf<Char, Int>()
        rows.forEachIndexed { idx, row ->
            if (row is ContactListRow.Header && !map.containsKey(row.letter)) {
                map[row.letter] = idx
            }
        }
        map
    }
    // Shown before the system prompt; confirming closes it and then launches the permission
    // request.
    if (showPermissionExplanation) {
        PermissionExplanationDialog(
            purpose = PermissionPurpose.READ_CONTACTS,
            onDismiss = { showPermissionExplanation = false },
            onConfirm = {
                showPermissionExplanation = false
                requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        )
    }
    // False for an empty filtered list, so the select-all circle is not ticked when a search
    // matches nothing. Selected contacts outside the filter do not affect it.
    val allChecked = filtered.isNotEmpty() && filtered.all { it.key in selectedKeys }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F7))) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopSearchBar(
                query = query,
                selectedCount = selectedKeys.size,
                onBack = { navController.popBackStack() },
                onQueryChange = { query = it }
            )

            // Tests allContacts, not filtered. A search with no hits therefore keeps the
            // LazyColumn with zero rows, and this branch covers only a missing permission or an
            // empty or unfinished load.
            if (allContacts.isEmpty()) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    if (hasContactsPermission) {
                        Text("暂无联系人", color = textSecondary, fontSize = 14.sp)
                    } else {
                        TextButton(onClick = { showPermissionExplanation = true }) {
                            Text("开启通讯录权限")
                        }
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = listState
                ) {
                    // Indices count headers as well as contacts, the same numbering
                    // letterFirstIndex stores for scrollToItem.
                    items(rows.size) { idx ->
                        ContactItemContent(rows, selectedKeys, context, idx)
                    }
                }
            }

            BottomActionBar(
                allSelected = allChecked,
                onToggleAll = {
                    if (filtered.isNotEmpty() && filtered.all { it.key in selectedKeys }) {
                        filtered.forEach { selectedKeys.remove(it.key) }
                    } else {
                        val unselected = filtered.filter { it.key !in selectedKeys }
                        val remain = MAX_SELECT_COUNT - selectedKeys.size
                        // Already at the cap; nothing is added.
                        if (remain <= 0) {
                            Toast.makeText(context, "一次最多选择100人", Toast.LENGTH_SHORT).show()
                        } else {
                            selectedKeys.addAll(unselected.take(remain).map { it.key })
                            if (unselected.size > remain) {
                                Toast.makeText(context, "一次最多选择100人", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                onImport = {
                    if (selectedKeys.isEmpty()) {
                        Toast.makeText(context, "请先选择联系人", Toast.LENGTH_SHORT).show()
                    } else {
                        // Filters allContacts, not filtered, so selections hidden by the current
                        // search are imported too, in sorted order; take() enforces the cap a
                        // second time.
                        val keySet = selectedKeys.toSet()
                        val selected = allContacts
                            .filter { it.key in keySet }
                            .take(MAX_SELECT_COUNT)
                        // With no previous entry nothing is written and the screen stays open.
                        val entry = navController.previousBackStackEntry
                        if (entry != null) {
                            // Using the back stack entry as the ViewModelStoreOwner puts the
                            // instance in that destination's store, where the previous screen can
                            // read it.
                            val recipients = ViewModelProvider(entry)[GenerationRecipients::class.java]
                            // Written before popBackStack, so the list is already set when the
                            // previous destination returns to the foreground.
                            recipients.batch.value = selected.map { BatchContact(it.name, it.number) }
                            navController.popBackStack()
                        }
                    }
                }
            )
        }

        // Declared after the Column inside the Box, so it is drawn over the list at the right
        // edge.
        RightLetterIndex(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
            onLetterClick = { c ->
                letterFirstIndex[c]?.let { index ->
                    scope.launch { listState.scrollToItem(index) }
                }
            }
        )
    }
}

/**
 * Stateless; the query text and selected count are owned by the caller, and edits go out through
 * onQueryChange.
 */
@Composable
private fun TopSearchBar(
    query: String,
    selectedCount: Int,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color(0xFF1E3559))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "返回",
            tint = Color.White,
            modifier = Modifier
                .size(32.dp)
                .clickable { onBack() }
        )
        Spacer(modifier = Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF2A4368))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The decoration box draws the placeholder under the inner field only while the query
            // is blank.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                singleLine = true,
                decorationBox = { inner ->
                    if (query.isBlank()) {
                        Text("搜索", color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
                    }
                    inner()
                }
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(primaryBlue)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Counts every selected key, including contacts the search currently hides.
            Text("已选择($selectedCount)", color = Color.White, fontSize = 13.sp)
        }
    }
}

@Composable
internal fun LetterHeader(letter: Char) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFEAECEF))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(letter.toString(), color = textPrimary, fontSize = 16.sp)
    }
}

/**
 * Reports the requested next state (!checked) rather than keeping its own, leaving the caller to
 * decide. The whole row and the circle both call onToggle.
 */
@Composable
internal fun ContactRow(
    contact: UiContact,
    checked: Boolean,
    onToggle: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { onToggle(!checked) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    width = 1.dp,
                    color = if (checked) primaryBlue else borderGray,
                    shape = CircleShape
                )
                .background(
                    if (checked) primaryBlue else Color.Transparent
                )
                .clickable { onToggle(!checked) },
            contentAlignment = Alignment.Center
        ) {
            if (checked) {
                Text("✓", color = Color.White, fontSize = 12.sp)
            }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFD9E3EB)),
            contentAlignment = Alignment.Center
        ) {
            Text("👤", fontSize = 14.sp)
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(contact.name.ifBlank { "未命名" }, color = textPrimary, fontSize = 16.sp)
            Text(contact.number, color = textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Lists all 27 entries whether or not contacts exist for them. The column takes 80% of the
 * parent's height with the letters spaced evenly.
 */
@Composable
private fun RightLetterIndex(
    modifier: Modifier = Modifier,
    onLetterClick: (Char) -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxHeight(0.8f)
            .width(18.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LETTERS.forEach { letter ->
            Text(
                text = letter.toString(),
                color = if (letter == 'A') primaryBlue else textPrimary,
                fontSize = 10.sp,
                modifier = Modifier.clickable { onLetterClick(letter) }
            )
        }
    }
}

/**
 * Stateless; the circle reflects the allSelected value passed in, and both actions only call back.
 */
@Composable
private fun BottomActionBar(
    allSelected: Boolean,
    onToggleAll: () -> Unit,
    onImport: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.clickable { onToggleAll() },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .border(
                        width = 1.dp,
                        color = if (allSelected) primaryBlue else borderGray,
                        shape = CircleShape
                    )
                    .background(
                        if (allSelected) primaryBlue else Color.Transparent
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (allSelected) Text("✓", color = Color.White, fontSize = 12.sp)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("全选", color = textPrimary, fontSize = 16.sp)
        }
        // The weighted spacer pushes the import button to the right end.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(primaryBlue)
                .clickable { onImport() }
                .padding(horizontal = 28.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("立即导入", color = Color.White, fontSize = 17.sp)
        }
    }
}

// Loads contacts, normalizes numbers, drops duplicates (same name and number) and sorts by index letter, then name
private fun loadUiContacts(context: Context): List<UiContact> {
    return ContactsHelper
        .loadAllContactsWithPhones(context)
        .map { (name, number) ->
            val safeName = name.ifBlank { "未命名" }
            // Only spaces and dashes are removed, so "555-01 23" becomes "5550123"; other
            // characters are kept.
            val safeNumber = number.replace(" ", "").replace("-", "")
            UiContact(
                name = safeName,
                number = safeNumber,
                letter = firstLetter(safeName),
                key = "$safeName\t$safeNumber"
            )
        }
        .distinctBy { it.key }
        .sortedWith(compareBy({ it.letter }, { it.name }))
}

/**
 * Expects the input grouped by letter. A header is added whenever the letter changes: letters A,
 * A, B give Header A, Item, Item, Header B, Item. Ungrouped input would repeat headers.
 */
private fun buildRows(list: List<UiContact>): List<ContactListRow> {
    val rows = mutableListOf<ContactListRow>()
    // Starting at null means the first contact always gets a header.
    var current: Char? = null
    list.forEach { contact ->
        if (current != contact.letter) {
            current = contact.letter
            rows.add(ContactListRow.Header(contact.letter))
        }
        rows.add(ContactListRow.Item(contact))
    }
    return rows
}

// Index letter A-Z taken from the Latin transliteration of the name; '#' otherwise
private fun firstLetter(name: String): Char {
    // loadUiContacts never passes a blank name, since it substitutes a placeholder first.
    if (name.isBlank()) return '#'
    return try {
        // The ICU chain turns Han characters into Latin using name readings, reduces accented
        // Latin to ASCII and uppercases the result. A new instance is created on every call.
        val transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper")
        val pinyin = transliterator.transliterate(name).trim()
        // Skips leading digits and punctuation: "2nd Ave" gives "2ND AVE" and then 'N'. With no
        // letter at all the name goes to '#'.
        val c = pinyin.firstOrNull { it.isLetter() } ?: return '#'
        // Letters of scripts the chain leaves untouched, such as Cyrillic, pass isLetter but fall
        // outside A-Z and go to '#'.
        if (c in 'A'..'Z') c else '#'
    } catch (e: Exception) {
        // If the transform fails, the raw first character is used instead, so Han names fall under
        // '#'.
        val c = name.first().uppercaseChar()
        if (c in 'A'..'Z') c else '#'
    }
}
