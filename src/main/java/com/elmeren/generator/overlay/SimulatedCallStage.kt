/*
 * Names the four simulated call stages, each paired with a Chinese text label.
 */
package com.elmeren.generator.overlay

enum class SimulatedCallStage(val label: String) {
    INCOMING("来电"),
    DIALING("正在拨号"),
    CONNECTED("通话中"),
    UNANSWERED("未接通")
}
