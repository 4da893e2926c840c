/*
 * Bundles a call screen's style choices: an Int background, identity spacing and five arrangement
 * flags, with only keypadFirst defaulting to true.
 */
package com.elmeren.generator.overlay

internal data class CallLayout(
    val background: Int,
    val identitySpace: Float,
    val avatar: Boolean = false,
    val leading: Boolean = false,
    val stackedIncoming: Boolean = false,
    val capsuleHangup: Boolean = false,
    val keypadFirst: Boolean = true
)
