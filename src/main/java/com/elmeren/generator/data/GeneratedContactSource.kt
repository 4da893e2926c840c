/*
 * Kinds of event a contact can be generated from, each with a display label.
 */
package com.elmeren.generator.data

enum class GeneratedContactSource(val label: String) {
    CALL("通话生成"),
    SMS("短信生成"),
}
