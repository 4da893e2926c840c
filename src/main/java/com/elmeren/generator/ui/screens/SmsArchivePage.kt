/*
 * Names the five pages an SMS archive flow can show.
 */
package com.elmeren.generator.ui.screens

enum class SmsArchivePage {
    HOME,
    IMPORT,
    SELECT,
    RESTORE,
    DETAIL,
}
