/*
 * Holds one immutable snapshot of the call assistant screen: dashboard stats, the call list and
 * its filtered view, busy flags, server status, expanded calls, per-key transcripts and a pending
 * snackbar message.
 */
package com.mirelio.aicallassistant.ui

import com.mirelio.aicallassistant.data.CallFilter
import com.mirelio.aicallassistant.data.CallItem
import com.mirelio.aicallassistant.data.DashboardStats
import com.mirelio.aicallassistant.data.TranscriptTurn

/**
 * Every field has a default, so AssistantUiState() is an empty, idle state; serverOnline starts as
 * null, a third state beside true and false.
 */
data class AssistantUiState(
    val stats: DashboardStats = DashboardStats(),
    val calls: List<CallItem> = emptyList(),
    val filteredCalls: List<CallItem> = emptyList(),
    val currentFilter: CallFilter = CallFilter.ALL,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isSimulating: Boolean = false,
    val serverOnline: Boolean? = null,
    val serverUrl: String = "",
    val expandedCallIds: Set<String> = emptySet(),
    val transcripts: Map<String, List<TranscriptTurn>> = emptyMap(),
    val loadingTranscripts: Set<String> = emptySet(),
    val snackbarMessage: String? = null
)
