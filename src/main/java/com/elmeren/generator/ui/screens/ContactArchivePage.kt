/*
 * Four page values for a contact archive screen: import, select, history, detail.
 */
package com.elmeren.generator.ui.screens

enum class ContactArchivePage { IMPORT, SELECT, HISTORY, DETAIL }
