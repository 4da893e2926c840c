package com.elmeren.generator.ui.screens

// Default content type: every item maps to null.
private val NullItemKey: (Any?) -> Any? = { null }
