/*
 * Paints faint accent-coloured ring outlines behind the membership hero, positioned and sized from
 * the drawing area so they scale with it.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object MembershipHeroBackground : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // 以右上区域为圆心绘制四圈同心描边
        val center = Offset(drawBehind.size.width * 0.91f, drawBehind.size.height * 0.27f)
        // Radii step in thirds of this value: with height 100, maxRadius is 58, so rings are about
        // 19, 39, 58 and 77 px.
        val maxRadius = drawBehind.size.height * 0.58f
        // A 1.dp stroke converted to pixels keeps lines equally thin at any density.
        repeat(4) { index ->
            drawBehind.drawCircle(
                color = MemberAccent.copy(alpha = 0.09f),
                radius = maxRadius * (index + 1) / 3f,
                center = center,
                style = Stroke(width = with(drawBehind) { 1.dp.toPx() })
            )
        }
    }
}
