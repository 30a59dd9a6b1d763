/*
 * Groups text fields and an ordered utterances list; every field must be supplied.
 */
package com.mirelio.aicallassistant.data

data class SimulationScenario(
    val title: String,
    val subtitle: String,
    val callerNumber: String,
    val language: String,
    val utterances: List<String>
)
