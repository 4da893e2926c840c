package com.elmeren.generator.ui.screens

/**
 * The call history view that is shown. Only these three pages exist.
 */
enum class CallHistoryPage { LIST, SUMMARY, DETAIL }
