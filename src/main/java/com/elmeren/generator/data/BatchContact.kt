/*
 * Contact pair fed to planCallRecords as a call target.
 */
package com.elmeren.generator.data

data class BatchContact(
    val name: String,
    val number: String,
)
