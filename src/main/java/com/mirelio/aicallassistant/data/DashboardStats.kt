/*
 * Five integer counters that all default to zero when left unset.
 */
package com.mirelio.aicallassistant.data

data class DashboardStats(
    val totalCalls: Int = 0,
    val callsToday: Int = 0,
    val unreadMessages: Int = 0,
    val recordedCalls: Int = 0,
    val emergencyCalls: Int = 0
)
