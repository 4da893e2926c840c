/*
 * Shows the first-run agreement card, with links to the user agreement and privacy policy and
 * buttons to accept or to decline and exit. Every action is a callback, and the caller owns the
 * saving and saveError flags that this screen only displays. While saving is true, both the accept
 * and decline buttons are disabled and the accept button shows a spinner, so the consent cannot be
 * sent twice or withdrawn mid-save.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeren.generator.ui.theme.primaryBlueDark
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary

/**
 * Asked once before anything else starts. The two links open the documents; while the consent is
 * being saved both buttons are off, and a failed save shows a line above them.
 */
@Composable
fun StartupConsentScreen(
    saving: Boolean,
    saveError: Boolean,
    onUserAgreement: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onAcknowledge: () -> Unit,
    onCancel: () -> Unit
) {
    // The whole page scrolls, so the card remains reachable on small screens or with large font
    // sizes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        // A white rounded card holds the content.
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("用户许可与隐私协议", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "欢迎使用！本应用在你的手机上生成通话记录、短信和联系人，并在本机加密备份。" +
                        "开始使用前，请阅读《用户许可》和《隐私协议》，了解我们如何处理你的信息。",
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
                // The document links stay enabled during saving, so they can be opened at any
                // time.
                Row {
                    TextButton(onClick = onUserAgreement) { Text("《用户许可》", color = primaryBlueDark) }
                    TextButton(onClick = onPrivacyPolicy) { Text("《隐私协议》", color = primaryBlueDark) }
                }
                // The error line appears above the buttons only while the caller reports a failed
                // save. Clearing it is left to the caller.
                if (saveError) {
                    Text("保存失败，请重试", color = Color(0xFFE53935), fontSize = 13.sp)
                }
                // Disabled while saving; its content becomes a 20dp spinner instead of the label.
                Button(
                    onClick = onAcknowledge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = primaryBlueDark)
                ) {
                    if (saving) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("同意并继续", fontWeight = FontWeight.Medium)
                    }
                }
                // Declining is disabled during saving as well, so the user cannot exit while
                // consent is being written.
                TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(), enabled = !saving) {
                    Text("不同意并退出", color = textSecondary)
                }
            }
        }
    }
}
