/*
 * Key selector that maps each StoredSms to its key property.
 */
package com.elmeren.generator.ui.screens

import com.elmeren.generator.data.StoredSms

internal object StoredSmsKey : (StoredSms) -> Any {
    override fun invoke(message: StoredSms): Any = message.key
}
