/*
 * Startup flags where only reviewMode is required; both generation visibilities default to HIDDEN,
 * the review flags to false and supportWechatId to null.
 */
package com.elmeren.generator.data

data class StartupConfig(
    val reviewMode: Boolean,
    val callGeneration: GenerationVisibility = GenerationVisibility.HIDDEN,
    val smsGeneration: GenerationVisibility = GenerationVisibility.HIDDEN,
    val reviewCallPreview: Boolean = false,
    val reviewSmsGeneration: Boolean = false,
    val supportWechatId: String? = null
)
