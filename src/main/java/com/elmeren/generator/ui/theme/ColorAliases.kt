package com.elmeren.generator.ui.theme

// The screens name some tokens in lower camel case; each is the same token as in Color.kt.
val primaryBlue = PrimaryBlue
val primaryBlueDark = PrimaryBlueDark
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textSubDefault = TextSecondary
val borderGray = BorderGray
val backgroundBottom = BackgroundBottom
val backgroundTop = BackgroundTop
