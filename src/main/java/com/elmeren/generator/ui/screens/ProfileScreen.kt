/*
 * Renders the profile tab as one scrolling column: a header, a tappable user card, the membership
 * card and the legal and support entries. The user label, display ID and membership status are
 * read from UserSessionStore once for each pair of sessionVersion and profileVersion values, so
 * the caller bumps either counter to make the screen show a login, logout or profile edit. Most
 * entries open their page by a route string on navController. Privacy and user agreement run the
 * callbacks passed in, and the support contact goes to openSupportWechat with the current context.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.elmeren.generator.BuildConfig
import com.elmeren.generator.data.UserSessionStore
import com.elmeren.generator.ui.components.ProfileLegalEntries
import com.elmeren.generator.ui.components.ProfileMembershipCard
import com.elmeren.generator.ui.components.UserAvatar
import com.elmeren.generator.ui.components.openSupportWechat
import com.elmeren.generator.ui.components.recordFormHeaderBrush
import com.elmeren.generator.ui.theme.TextPrimary
import com.elmeren.generator.ui.theme.TextSecondary

/**
 * The profile tab: the signed-in user (opening personal info), the membership card outside review
 * mode, and the entries of ProfileLegalEntries, each opening its page.
 */
@Composable
fun ProfileScreen(
    navController: NavController,
    reviewMode: Boolean,
    supportWechat: String?,
    openPrivacy: () -> Unit,
    openUserAgreement: () -> Unit,
    sessionVersion: Int,
    profileVersion: Int,
    feedbackUnreadCount: Int
) {
    val context = LocalContext.current
    // Re-read only when the session or the stored profile changes.
    val loginLabel = remember(sessionVersion, profileVersion) { UserSessionStore.getLoginLabel(context) }
    val userId = remember(sessionVersion, profileVersion) { UserSessionStore.displayUserId(context) }
    // Membership is read even in review mode, where the card that would show it is left out.
    val membership = remember(sessionVersion, profileVersion) { UserSessionStore.getMembershipStatus(context) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // The header spans the full width on recordFormHeaderBrush; only the column below it gets
        // the 16 dp content padding.
        Text(
            "我的",
            modifier = Modifier
                .fillMaxWidth()
                .background(recordFormHeaderBrush)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
                // The whole row is the click target for personal_info, with padding applied after
                // clickable so the padded area also reacts.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Button) { navController.navigate("personal_info") }
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(size = 60.dp)
                    Column(Modifier.weight(1f)) {
                        Text(loginLabel, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("用户ID：$userId", color = TextSecondary, fontSize = 13.sp)
                    }
                    // The chevron has no content description, so accessibility services read only
                    // the label and ID texts of the row.
                    Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = TextSecondary)
                }
            }
            // In review mode the membership card and its route to membership_center are not
            // composed at all; the rest of the screen stays the same.
            if (!reviewMode) {
                ProfileMembershipCard(membership, onClick = { navController.navigate("membership_center") })
            }
            // The version label comes from BuildConfig at build time, and feedbackUnreadCount is
            // handed through for the feedback entry to show. The support click forwards whatever
            // value ProfileLegalEntries passes to openSupportWechat.
            ProfileLegalEntries(
                versionName = BuildConfig.VERSION_NAME,
                supportWechat = supportWechat,
                onGeneratedContactsClick = { navController.navigate("generated_contacts") },
                onSupportWechatClick = { openSupportWechat(context, it) },
                onFeedbackClick = { navController.navigate("feedback") },
                onPrivacyClick = openPrivacy,
                onUserAgreementClick = openUserAgreement,
                onPersonalInventoryClick = { navController.navigate("personal_information_inventory") },
                onSdkInventoryClick = { navController.navigate("sdk_sharing_inventory") },
                feedbackUnreadCount = feedbackUnreadCount
            )
        }
    }
}
