package com.elmeren.generator.data

/**
 * Gives one key per number, so "+86 138 1234 5678" and "0086 13812345678" both become
 * "13812345678". Other "00" prefixes are rewritten as "+".
 */
fun contactPhoneKey(value: String): String {
    val digits = value.filter(Char::isDigit)
    val canonical = when {
        digits.length == 13 && digits.startsWith("861") -> digits.drop(2)
        digits.length == 15 && digits.startsWith("00861") -> digits.drop(4)
        digits.startsWith("00") && digits.length > 4 -> "+${digits.drop(2)}"
        value.trimStart().startsWith("+") -> "+$digits"
        else -> digits
    }
    return canonical
}
