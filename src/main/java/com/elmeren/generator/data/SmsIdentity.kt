/*
 * Names one SMS by sender, body, timestamp and type taken together.
 */
package com.elmeren.generator.data

data class SmsIdentity(val sender: String, val body: String, val stamp: Long, val type: Int)
