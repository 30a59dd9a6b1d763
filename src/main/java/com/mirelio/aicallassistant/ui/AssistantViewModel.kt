/*
 * Holds the call assistant's screen state in one AssistantUiState flow and changes it only by
 * copying the current value. refreshAll checks server health, then loads stats and up to 50 calls
 * in turn, and keeps the previous stats and calls when a request fails. The visible list is the
 * full list passed through the current filter. Transcripts are fetched when a call is first
 * expanded and then cached. The server URL is saved in preferences and read by ApiClient on each
 * request, while playback is handed to AudioPlayerManager.
 */
package com.mirelio.aicallassistant.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mirelio.aicallassistant.BuildConfig
import com.mirelio.aicallassistant.data.ApiClient
import com.mirelio.aicallassistant.data.CallFilter
import com.mirelio.aicallassistant.data.CallItem
import com.mirelio.aicallassistant.data.SimulationScenario
import com.mirelio.aicallassistant.util.AudioPlayerManager
import com.mirelio.aicallassistant.util.PlaybackState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AssistantViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Saves the server URL so it survives restarts; it is read once to seed the initial state.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("sample_call_assistant_prefs", Context.MODE_PRIVATE)
    private val audioPlayerManager = AudioPlayerManager()

    // Expose playback state directly
    val playbackState: StateFlow<PlaybackState> = audioPlayerManager.state

    // Central UI state
    private val _uiState = MutableStateFlow(
        AssistantUiState(
            serverUrl = prefs.getString("server_url", BuildConfig.API_BASE_URL) ?: BuildConfig.API_BASE_URL
        )
    )
    val uiState: StateFlow<AssistantUiState> = _uiState.asStateFlow()

    /**
     * The lambda reads serverUrl on every request, so a URL saved by setServerUrl applies without
     * rebuilding the client. It must be declared above the init block, because Kotlin runs
     * initializers in order and refreshAll needs it.
     */
    private val apiClient = ApiClient { _uiState.value.serverUrl }

    init {
        refreshAll()
    }

    /**
     * A pull refresh sets isRefreshing instead of isLoading, and both are cleared at the end.
     */
    fun refreshAll(isPullRefresh: Boolean = false) {
        viewModelScope.launch {
            if (isPullRefresh) {
                _uiState.value = _uiState.value.copy(isRefreshing = true)
            } else {
                _uiState.value = _uiState.value.copy(isLoading = true)
            }

            val healthResult = apiClient.checkHealth()
            // A failed health check counts as offline rather than showing an error.
            val isOnline = healthResult.getOrDefault(false)

            val statsResult = apiClient.getStats()
            val callsResult = apiClient.getCalls(limit = 50)

            // On failure the earlier values stay, so one failed request does not empty the screen.
            val newStats = statsResult.getOrDefault(_uiState.value.stats)
            val newCalls = callsResult.getOrDefault(_uiState.value.calls)

            // Apply the current filter to the new list
            val filteredCalls = applyFilter(newCalls, _uiState.value.currentFilter)

            _uiState.value = _uiState.value.copy(
                isLoading = false,
                isRefreshing = false,
                serverOnline = isOnline,
                stats = newStats,
                calls = newCalls,
                filteredCalls = filteredCalls
            )
        }
    }

    fun setFilter(filter: CallFilter) {
        val filtered = applyFilter(_uiState.value.calls, filter)
        _uiState.value = _uiState.value.copy(
            currentFilter = filter,
            filteredCalls = filtered
        )
    }

    private fun applyFilter(calls: List<CallItem>, filter: CallFilter): List<CallItem> {
        return when (filter) {
            CallFilter.ALL -> calls
            // A call counts as a callback if it is flagged, or if its urgency is "high" or
            // "emergency".
            CallFilter.CALLBACKS -> calls.filter { 
                it.callbackRequired || it.urgency == "high" || it.urgency == "emergency" 
            }
            CallFilter.RECORDINGS -> calls.filter { 
                // Only calls with a stored path qualify, since playRecording needs that path.
                it.recordingStatus == "recording" && !it.recordingStoragePath.isNullOrBlank() 
            }
        }
    }

    fun setServerUrl(newUrl: String) {
        val cleanUrl = newUrl.trim().let { if (it.endsWith("/")) it else "$it/" }
        prefs.edit().putString("server_url", cleanUrl).apply()
        _uiState.value = _uiState.value.copy(serverUrl = cleanUrl)
        refreshAll()
    }

    fun toggleTranscript(callId: String) {
        // A new set is built rather than changing the old one, so earlier state values are left
        // untouched.
        val currentExpanded = _uiState.value.expandedCallIds.toMutableSet()
        if (currentExpanded.contains(callId)) {
            currentExpanded.remove(callId)
            _uiState.value = _uiState.value.copy(expandedCallIds = currentExpanded)
        } else {
            currentExpanded.add(callId)
            _uiState.value = _uiState.value.copy(expandedCallIds = currentExpanded)

            // Fetch transcript if not fetched yet
            if (!_uiState.value.transcripts.containsKey(callId)) {
                fetchTranscript(callId)
            }
        }
    }

    private fun fetchTranscript(callId: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(
                loadingTranscripts = _uiState.value.loadingTranscripts + callId
            )

            val result = apiClient.getCallDetail(callId)
            // The first part of the detail result is ignored; only the transcript is stored under
            // the call id.
            result.onSuccess { (_, transcript) ->
                _uiState.value = _uiState.value.copy(
                    transcripts = _uiState.value.transcripts + (callId to transcript),
                    loadingTranscripts = _uiState.value.loadingTranscripts - callId
                )
            }.onFailure { err ->
                _uiState.value = _uiState.value.copy(
                    loadingTranscripts = _uiState.value.loadingTranscripts - callId,
                    snackbarMessage = "Could not load transcript: ${err.localizedMessage}"
                )
            }
        }
    }

    fun playRecording(call: CallItem) {
        // Calls without a stored path return without playing anything.
        val path = call.recordingStoragePath ?: return
        val audioUrl = apiClient.getRecordingAudioUrl(path)
        audioPlayerManager.play(callId = call.id, audioUrl = audioUrl)
    }

    fun stopAudio() {
        audioPlayerManager.stop()
    }

    fun runSimulation(scenario: SimulationScenario) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSimulating = true)
            
            val result = apiClient.simulateCall(scenario)
            result.onSuccess {
                _uiState.value = _uiState.value.copy(
                    isSimulating = false,
                    snackbarMessage = "Test call processed: ${scenario.title}"
                )
                // Reloads the list so the processed test call appears.
                refreshAll()
            }.onFailure { err ->
                _uiState.value = _uiState.value.copy(
                    isSimulating = false,
                    snackbarMessage = "Simulation failed: ${err.localizedMessage}"
                )
            }
        }
    }

    /**
     * The UI calls this after showing snackbarMessage, so the message is not shown twice.
     */
    fun clearSnackbar() {
        _uiState.value = _uiState.value.copy(snackbarMessage = null)
    }

    override fun onCleared() {
        super.onCleared()
        // Stops playback when the ViewModel is destroyed, so audio does not outlive the screen.
        audioPlayerManager.stop()
    }
}
