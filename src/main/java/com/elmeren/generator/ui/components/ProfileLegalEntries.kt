/*
 * Builds the white, rounded profile card, where one public composable stacks a fixed sequence of
 * entry rows with dividers between them and a private composable draws each row. Each tappable
 * entry gets its own callback from the caller. A row becomes clickable and shows a chevron only
 * when it is given a callback. The support WeChat row appears only when its value is non-null. The
 * feedback row adds a red label and count badge when its unread count is positive, and the version
 * row only displays text.
 */
package com.elmeren.generator.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.ContactPhone
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Badge
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmeren.generator.ui.theme.BorderGray
import com.elmeren.generator.ui.theme.PrimaryBlueDark
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary

/** Red of the feedback row's unread label and badge. */
val FeedbackUnreadRed = Color(0xFFD93A3A)

/** The number of unread feedback replies on a red badge. */
@Composable
fun FeedbackUnreadBadge(count: Int) {
    // Shows the count as plain text with no cap, so 120 is drawn as "120"; callers decide whether
    // to show the badge at all.
    Badge(containerColor = FeedbackUnreadRed, contentColor = Color.White) { Text(count.toString()) }
}

/**
 * 个人页入口列表：联系人生成记录、客服微信、问题反馈、法律文档与当前版本。
 */
@Composable
fun ProfileLegalEntries(
    versionName: String,
    supportWechat: String?,
    onGeneratedContactsClick: () -> Unit,
    onSupportWechatClick: (String) -> Unit,
    onFeedbackClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPersonalInventoryClick: () -> Unit,
    onSdkInventoryClick: () -> Unit,
    modifier: Modifier = Modifier,
    feedbackUnreadCount: Int = 0
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White
    ) {
        Column {
            // Positional call: the third parameter of ProfileLegalRow is onClick, so this callback
            // makes the row clickable with a chevron.
            ProfileLegalRow("联系人生成记录", Icons.Outlined.ContactPhone, onGeneratedContactsClick)
            Divider(color = BorderGray.copy(alpha = 0.45f))
            // The row and its trailing divider sit inside the same let block, so a null value
            // drops both and no double divider appears.
            supportWechat?.let { wechat ->
                ProfileLegalRow(
                    title = "客服微信",
                    icon = Icons.Outlined.Message,
                    detail = wechat,
                    onClick = { onSupportWechatClick(wechat) }
                )
                Divider(color = BorderGray.copy(alpha = 0.45f))
            }
            // The unread count is forwarded unchanged; zero or a negative value hides the label
            // and badge in the row.
            ProfileLegalRow(
                title = "问题反馈",
                icon = Icons.Outlined.Feedback,
                detail = null,
                subtitle = "48小时内回复",
                onClick = onFeedbackClick,
                unreadCount = feedbackUnreadCount
            )
            Divider(color = BorderGray.copy(alpha = 0.45f))
            ProfileLegalRow("隐私协议", Icons.Outlined.Shield, onPrivacyClick)
            Divider(color = BorderGray.copy(alpha = 0.45f))
            ProfileLegalRow("用户许可", Icons.Outlined.Description, onUserAgreementClick)
            Divider(color = BorderGray.copy(alpha = 0.45f))
            ProfileLegalRow("个人信息清单", Icons.Outlined.ListAlt, onPersonalInventoryClick)
            Divider(color = BorderGray.copy(alpha = 0.45f))
            ProfileLegalRow("SDK 共享清单", Icons.Outlined.Extension, onSdkInventoryClick)
            Divider(color = BorderGray.copy(alpha = 0.45f))
            // No onClick is passed, so this row is not clickable and gets a spacer instead of a
            // chevron, keeping the version text aligned with the detail text of other rows.
            ProfileLegalRow(
                title = "当前版本",
                icon = Icons.Outlined.Info,
                detail = versionName
            )
        }
    }
}

/**
 * Lays out icon, title column, optional unread label and badge, optional detail text, then a
 * chevron or spacer, in that order from left to right.
 */
@Composable
private fun ProfileLegalRow(
    title: String,
    icon: ImageVector,
    onClick: (() -> Unit)? = null,
    detail: String? = null,
    subtitle: String? = null,
    unreadCount: Int = 0
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // The clickable modifier comes before padding, so the touch area covers the
                    // padding as well as the content.
                    Modifier.clickable(role = Role.Button, onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // The icon is decorative; the title text next to it carries the row's meaning for
        // accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = PrimaryBlueDark
        )
        // The weight makes the title column take all free width, pushing the badge, detail and
        // chevron to the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = title,
                color = TextPrimary,
                fontSize = 15.sp
            )
            subtitle?.let {
                Text(
                    text = it,
                    color = TextSecondary,
                    fontSize = 12.sp
                )
            }
        }
        // Only a strictly positive count shows the label and badge; with 0 nothing is added.
        if (unreadCount > 0) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = "有新回复",
                    color = FeedbackUnreadRed,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                FeedbackUnreadBadge(unreadCount)
            }
        }
        // Detail text is independent of the unread indicator, so a row given both would show the
        // badge first and then the detail.
        detail?.let {
            Text(
                text = it,
                color = TextSecondary,
                fontSize = 13.sp
            )
        }
        // Rows without an action keep a spacer where the chevron would be
        if (onClick != null) {
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = TextSecondary
            )
        } else {
            Spacer(modifier = Modifier.size(20.dp))
        }
    }
}
