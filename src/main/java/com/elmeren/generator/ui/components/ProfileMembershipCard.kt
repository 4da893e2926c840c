/*
 * Draws a clickable dark membership card with Jetpack Compose. It has a header row with a premium
 * icon, a title, the membership's label and a gold pill, then a divider, three benefit tiles and a
 * centred note. An infinite transition drives a slanted gold highlight that sweeps across the
 * background inside drawBehind. The whole card is one click target that calls onClick, and
 * VipBenefit draws each tile at a width set by the caller's weight.
 */
package com.elmeren.generator.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.elmeren.generator.data.MembershipStatus

/**
 * Gold is reused for the title, icons, border, divider and highlight, mostly as alpha copies.
 * SoftGold colours secondary text, and CardGold fills only the action pill.
 */
private val Gold = Color(0xFFF5D898)
private val SoftGold = Color(0xFFD9BD83)
private val CardGold = Brush.horizontalGradient(listOf(Color(0xFFFCE9BD), Color(0xFFD9AE62)))

@Composable
fun ProfileMembershipCard(
    membership: MembershipStatus,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(20.dp)
    // The transition is remembered across recompositions, so the highlight keeps looping as long
    // as the card stays in composition.
    val transition = rememberInfiniteTransition(label = "vip_card")
    // Fraction of the card width where the sweeping highlight sits
    val shine by transition.animateFloat(
        initialValue = -0.7f,
        targetValue = 1.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200, delayMillis = 3_000, easing = LinearEasing)
        ),
        label = "gold_highlight"
    )

    // Modifier order matters here. clip comes before background and drawBehind, so the gradient
    // and the highlight are cut to the rounded shape. The border is drawn over them. clickable
    // comes before padding, so the padding area also responds to taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF141619), Color(0xFF342C22), Color(0xFF121317))
                )
            )
            .drawBehind {
                // On a 300 px wide card, x runs from -210 to 405. The band spans x-96 to x+54, so
                // it starts fully off the left edge (ending at -156) and finishes past the right
                // edge (starting at 309). Each cycle waits 3000 ms, then sweeps linearly for 2200
                // ms and restarts.
                val x = size.width * shine
                // With no size given, drawRect fills the whole card. The gradient runs from
                // bottom-left to top-right, which gives a slanted band that is transparent at both
                // ends.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color.Transparent, Gold.copy(alpha = 0.19f), Color.Transparent),
                        start = Offset(x - size.width * 0.32f, size.height),
                        end = Offset(x + size.width * 0.18f, 0f)
                    )
                )
            }
            .border(1.dp, Gold.copy(alpha = 0.54f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The decorative icons have no content description, so accessibility services read
            // only the texts.
            Icon(
                imageVector = Icons.Filled.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Gold
            )
            // weight(1f) gives the title column whatever width the icon and the pill leave over.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "高级会员权益",
                    color = Gold,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = membership.label,
                    color = SoftGold,
                    fontSize = 12.sp
                )
            }
            // The pill is at least 34 dp tall and has no click handler of its own, so a tap on it
            // reaches the card's onClick.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(CardGold)
                    .heightIn(min = 34.dp)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // membership.isActive picks which of the two pill labels is shown.
                Text(
                    text = if (membership.isActive) "查看权益" else "立即开通",
                    color = Color(0xFF352618),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color(0xFF352618)
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Divider(color = Gold.copy(alpha = 0.21f))
        Spacer(Modifier.height(11.dp))
        // The weights add up to 3. After the two 4 dp gaps, the tiles get one third, about 42% and
        // one quarter of the width. The middle tile, which has the longest label, gets the most
        // room.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            VipBenefit(Icons.Outlined.Phone, "通话模拟生成", Modifier.weight(1f))
            VipBenefit(Icons.Outlined.Sms, "短信备份（生成）", Modifier.weight(1.25f))
            VipBenefit(Icons.Outlined.Block, "无广告", Modifier.weight(0.75f))
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "开通会员后通话、短信功能使用权限更高哦",
            color = SoftGold,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Stacks an icon above a centred label. Its width comes only from the modifier passed in, so
 * without a weight or a width it just wraps its content.
 */
@Composable
private fun VipBenefit(
    icon: ImageVector,
    label: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Gold)
        Text(
            text = label,
            color = Gold,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp
        )
    }
}
