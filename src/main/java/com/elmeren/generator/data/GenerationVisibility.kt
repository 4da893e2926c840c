/*
 * Turns a stored visibility string into a level and decides whether a user may see generation,
 * depending on membership.
 */
package com.elmeren.generator.data

enum class GenerationVisibility {
    HIDDEN,
    MEMBERS,
    EVERYONE;

    fun allows(member: Boolean): Boolean =
        this == EVERYONE || (this == MEMBERS && member)

    companion object {
        // Null or any unrecognised string falls back to HIDDEN, which allows no one.
        fun from(value: String?): GenerationVisibility = when (value) {
            "members" -> MEMBERS
            "everyone" -> EVERYONE
            else -> HIDDEN
        }
    }
}
