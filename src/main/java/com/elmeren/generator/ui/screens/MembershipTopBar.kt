package com.elmeren.generator.ui.screens

import androidx.compose.ui.graphics.Color

/** Status bar strip above the membership centre: the near-black of the membership card. */
val membershipTopBarColor = Color(0xFF141619)
