package com.elmeren.generator.data

private const val FEEDBACK_CHECK_INTERVAL = 300000L
