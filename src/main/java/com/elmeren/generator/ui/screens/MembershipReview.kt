/*
 * Pairs a reviewer's name with the review text and is private to its own file.
 */
package com.elmeren.generator.ui.screens

private data class MembershipReview(
    val name: String,
    val content: String
)
