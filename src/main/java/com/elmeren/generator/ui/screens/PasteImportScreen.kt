/*
 * Lets the user paste or type contact lines, turns them into BatchContact entries and hands them
 * back to the previous screen. One remembered string holds the field's text, and both buttons work
 * on it: paste replaces it with clipboard text, while import splits it into lines, parses each
 * with parseLine, drops repeated numbers and caps the count at MAX_IMPORT_COUNT. The result is
 * written into the GenerationRecipients view model scoped to the previous back stack entry, which
 * must be looked up before popBackStack removes this screen.
 */
package com.elmeren.generator.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import com.elmeren.generator.data.BatchContact
import com.elmeren.generator.ui.theme.BorderGray
import com.elmeren.generator.ui.theme.PrimaryBlue
import com.elmeren.generator.ui.theme.TextSecondary

/**
 * Upper bound on contacts per import; extra distinct contacts beyond the first 100 are dropped and
 * the user is told after navigating back.
 */
private const val MAX_IMPORT_COUNT = 100

// Accepts "name number" or "number name"; the first token with at least 8 digits is the number.
private fun parseLine(line: String): BatchContact? {
    val trimmed = line.trim()
    if (trimmed.isBlank()) return null
    // Runs of spaces, tabs, ASCII commas or full-width commas count as one separator; the filter
    // removes the empty token a leading comma produces, so ",张三 13800138000" gives ["张三",
    // "13800138000"].
    val parts = trimmed.split(Regex("[\\s\t,，]+")).filter { it.isNotBlank() }
    // Only the first two tokens are used; "张三 李 13800138000" yields "张三" and "李", neither has 8
    // digits, so the line is rejected.
    if (parts.size < 2) return null
    val first = parts[0]
    val second = parts[1]
    // Only digits are kept, so "138-0013-8000" is one token that becomes "13800138000" as the
    // stored number.
    val firstDigits = first.filter { it.isDigit() }
    val secondDigits = second.filter { it.isDigit() }
    return when {
        // The first token wins when both qualify; the name is the other token as written, which
        // may itself contain digits.
        firstDigits.length >= 8 -> BatchContact(second, firstDigits)
        secondDigits.length >= 8 -> BatchContact(first, secondDigits)
        else -> null
    }
}

@Composable
fun PasteImportScreen(navController: NavController) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The same state feeds the field, the placeholder check and the import parsing.
    var text by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F5F7)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color(0xFF2E4166))
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(48.dp).clickable { navController.popBackStack() },
                tint = Color.White,
            )
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text(text = "复制粘贴导入", color = Color.White, fontSize = 18.sp)
            }
            // Same width as the back icon so the weighted title box stays centred in the bar.
            Spacer(modifier = Modifier.size(48.dp))
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            Text(
                text = "每行一个联系人，格式：姓名 电话 或 电话 姓名，用空格、制表符或逗号分隔",
                modifier = Modifier.padding(bottom = 8.dp),
                color = TextSecondary,
                fontSize = 13.sp,
            )
            // weight(1f) gives the input all the height left between the hint text and the button
            // row.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(BorderGray.copy(alpha = 0.45f))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    minLines = 8,
                    decorationBox = { inner ->
                        Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
                            // The placeholder is drawn first and only while the text is empty, so
                            // the editable content from inner() sits over it.
                            if (text.isEmpty()) {
                                Text(
                                    text = "例如：\n张三 13800138000\n李四 13900139000\n13800138001 王五",
                                    color = TextSecondary.copy(alpha = 0.8f),
                                    fontSize = 14.sp,
                                )
                            }
                            inner()
                        }
                    },
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(PrimaryBlue)
                        .clickable {
                            // A null clipboard reads as empty; a blank clipboard leaves the
                            // existing text alone, otherwise the field is replaced rather than
                            // appended to.
                            val pasted = clipboard.getText()?.text ?: ""
                            if (pasted.isBlank()) {
                                Toast.makeText(context, "剪贴板为空", Toast.LENGTH_SHORT).show()
                            } else {
                                text = pasted
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "一键粘贴", color = Color.White, fontSize = 17.sp)
                }

                Box(
                    modifier = Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp)).background(PrimaryBlue)
                        .clickable {
                            // Splitting on "\n" alone is enough for "\r\n" text because parseLine
                            // trims the trailing "\r"; distinctBy keeps the first line for each
                            // number.
                            val list = text.split("\n")
                                .mapNotNull { parseLine(it) }
                                .distinctBy { it.number }

                            if (list.isEmpty()) {
                                Toast.makeText(context, "未识别到有效联系人，请检查格式（每行：姓名 电话 或 电话 姓名）", Toast.LENGTH_SHORT).show()
                                return@clickable
                            }
                            // Measured before take, so 130 parsed contacts import the first 100
                            // and set the warning flag.
                            val trimmed = list.size > MAX_IMPORT_COUNT
                            val toAdd = list.take(MAX_IMPORT_COUNT)

                            // Without a previous entry the handler returns silently and the screen
                            // stays open.
                            val entry = navController.previousBackStackEntry ?: return@clickable
                            // Using the entry as the owner returns the view model stored in that
                            // entry's store, so the earlier screen sees the new value; the
                            // assignment replaces any batch already there.
                            val vm = ViewModelProvider(entry)[GenerationRecipients::class.java]
                            vm.batch.value = toAdd
                            navController.popBackStack()
                            // The warning is shown after popping, using the context captured when
                            // this screen was composed.
                            if (trimmed) {
                                Toast.makeText(context, "单次只能添加100个号码，超出已自动忽略", Toast.LENGTH_SHORT).show()
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "立即导入", color = Color.White, fontSize = 17.sp)
                }
            }
        }
    }
}
