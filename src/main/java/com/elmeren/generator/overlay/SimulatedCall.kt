/*
 * Describes one simulated call: its time, caller, direction, answer state and SIM slot, with
 * location defaulting to empty and the delay to null.
 */
package com.elmeren.generator.overlay

data class SimulatedCall(
    val timeMillis: Long,
    val number: String,
    val name: String,
    val location: String = "",
    val incoming: Boolean = true,
    val answered: Boolean = true,
    val simSlot: Int = 0,
    val delayAfterPreviousMillis: Long? = null
)
