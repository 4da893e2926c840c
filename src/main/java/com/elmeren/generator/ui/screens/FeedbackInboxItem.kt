/*
 * Renders the header row and empty-state card for the support-reply section of a lazy list,
 * reading a FeedbackInboxState snapshot passed in by the caller. The header's refresh button
 * launches inbox.refresh(true) on the supplied CoroutineScope, so the reload runs outside
 * composition, and the button is disabled while a load is in flight. When the state holds no
 * replies, a white card explains why; loading wins over failure, and otherwise the list is simply
 * empty.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeren.generator.data.FeedbackInbox
import com.elmeren.generator.data.FeedbackInboxState
import com.elmeren.generator.ui.theme.textPrimary
import com.elmeren.generator.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedbackInboxItem(
    private val inboxState: FeedbackInboxState,
    private val inbox: FeedbackInbox?,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "客服回复",
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A null or unconfigured inbox hides the button entirely, leaving only the title in
            // the header.
            if (inbox != null && inbox.isConfigured()) {
                // Forces a reload of the replies from the inbox
                TextButton(onClick = { scope.launch { inbox.refresh(true) } }, enabled = !inboxState.loading) {
                    Text("刷新")
                }
            }
        }
        // Only the empty case is drawn here; when replies exist this item adds nothing below the
        // header.
        if (inboxState.replies.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = Color.White
            ) {
                val message = when {
                    // Checked before failed, so a state with both flags set, such as a retry after
                    // an error, shows the loading message.
                    inboxState.loading -> "正在加载回复…"
                    inboxState.failed -> "暂时无法加载回复，请刷新重试"
                    else -> "暂无客服回复"
                }
                Text(
                    text = message,
                    modifier = Modifier.padding(14.dp),
                    color = textSecondary,
                    fontSize = 13.sp
                )
            }
        }
    }
}
