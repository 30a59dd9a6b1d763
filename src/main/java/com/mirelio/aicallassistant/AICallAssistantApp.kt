/*
 * Builds the dashboard screen from AssistantViewModel's two flows: uiState drives the header, the
 * server status line, the stat boxes, the filter chips, the progress bar and the call list, while
 * playbackState decides which card's button stops audio rather than starting it. User actions flow
 * one way, as calls into the view model such as refreshAll, setFilter, toggleTranscript,
 * playRecording, stopAudio, setServerUrl and runSimulation, and the screen redraws when the flows
 * emit. Whether each of the three dialogs is open is remembered locally, so the view model never
 * knows a dialog is open. Snackbar messages pass through the view model and are cleared after each
 * one is shown.
 */
package com.mirelio.aicallassistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mirelio.aicallassistant.data.CallFilter
import com.mirelio.aicallassistant.ui.AssistantViewModel
import com.mirelio.aicallassistant.ui.components.ForwardingDialog
import com.mirelio.aicallassistant.ui.components.ServerSettingsDialog
import com.mirelio.aicallassistant.ui.components.SimulationDialog
import com.mirelio.aicallassistant.ui.components.callCardContent
import com.mirelio.aicallassistant.ui.theme.BrandPrimary
import com.mirelio.aicallassistant.ui.theme.DarkBackground
import com.mirelio.aicallassistant.ui.theme.DarkSurface
import com.mirelio.aicallassistant.ui.theme.RiteshCallAssistantTheme
import com.mirelio.aicallassistant.ui.theme.StatusAmber
import com.mirelio.aicallassistant.ui.theme.StatusGreen
import com.mirelio.aicallassistant.ui.theme.StatusRed
import com.mirelio.aicallassistant.ui.theme.TextPrimary
import com.mirelio.aicallassistant.ui.theme.TextSecondary
import com.mirelio.aicallassistant.util.PlaybackState

/** The app's one screen: joins AssistantViewModel's state and calls to the components. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AICallAssistantApp() {
    RiteshCallAssistantTheme {
        val viewModel: AssistantViewModel = viewModel()
        // collectAsState starts from the flow's current value, so the first frame already shows
        // whatever state the view model holds, with no blank frame first.
        val state by viewModel.uiState.collectAsState()
        val playbackState by viewModel.playbackState.collectAsState()
        val snackbarHostState = remember { SnackbarHostState() }
        // These flags survive recomposition through remember but live only in this composition;
        // each dialog's onDismiss is the only thing that sets its flag back to false.
        var showServerDialog by remember { mutableStateOf(false) }
        var showForwardingDialog by remember { mutableStateOf(false) }
        var showSimulationDialog by remember { mutableStateOf(false) }

        // Each message is shown once; it is cleared only after its snackbar has gone, since
        // clearing it restarts this effect and would dismiss the snackbar early.
        LaunchedEffect(state.snackbarMessage) {
            state.snackbarMessage?.let {
                snackbarHostState.showSnackbar(it)
                viewModel.clearSnackbar()
            }
        }

        Scaffold(
            containerColor = DarkBackground,
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            Column(modifier = Modifier.padding(padding).padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 12.dp)) {
                    Image(
                        painter = painterResource(R.drawable.app_logo),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            text = stringResource(R.string.app_name),
                            color = TextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // serverOnline has three values: it is null until the first health check
                        // answers, so the line shows amber "Checking server…" before it turns
                        // green or red.
                        val (statusText, statusColor) = when (state.serverOnline) {
                            null -> "Checking server…" to StatusAmber
                            true -> "Online" to StatusGreen
                            false -> "Offline" to StatusRed
                        }
                        // The tests match this whole line, bullet and separator included, against
                        // the backend URL, so changing its format breaks
                        // dashboardLoadsStatsAndCardsOnline and
                        // backendUrlIsSavedAndLoadedOrShownOffline.
                        Text(
                            text = "● $statusText · ${state.serverUrl}",
                            color = statusColor,
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    HeaderButton("Server") { showServerDialog = true }
                    HeaderButton("Forwarding") { showForwardingDialog = true }
                    HeaderButton("Demo Call") { showSimulationDialog = true }
                    // This is the same reload as pulling the list, but without isPullRefresh =
                    // true, which is the only thing that lets the view model tell the two triggers
                    // apart.
                    HeaderButton("Refresh") { viewModel.refreshAll() }
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val stats = state.stats
                    // Every box gets an equal weight, so the five share the row's width evenly
                    // whatever their numbers are, and StatBox keeps each label to one line.
                    StatBox("Total calls", stats.totalCalls, Modifier.weight(1f))
                    StatBox("Today", stats.callsToday, Modifier.weight(1f))
                    StatBox("Unread", stats.unreadMessages, Modifier.weight(1f))
                    StatBox("Recorded", stats.recordedCalls, Modifier.weight(1f))
                    StatBox("Emergency", stats.emergencyCalls, Modifier.weight(1f))
                }

                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per CallFilter entry, in declaration order, and each is
                    // labelled with the enum name itself; the tests click "CALLBACKS" and
                    // "RECORDINGS" by that text, so renaming an entry changes both the label and
                    // those tests.
                    CallFilter.entries.forEach { filter ->
                        FilterChip(
                            selected = state.currentFilter == filter,
                            onClick = { viewModel.setFilter(filter) },
                            label = { Text(filter.name, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                labelColor = TextSecondary,
                                selectedContainerColor = BrandPrimary,
                                selectedLabelColor = DarkBackground
                            )
                        )
                    }
                }

                // The bar shows during a normal load or a running demo call; a pull refresh is
                // shown instead by PullToRefreshBox's own indicator, which is driven by
                // isRefreshing.
                if (state.isLoading || state.isSimulating) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = BrandPrimary)
                }

                // weight(1f) gives the list all the height left below the header rows, so the
                // LazyColumn gets a bounded height and can scroll.
                PullToRefreshBox(
                    isRefreshing = state.isRefreshing,
                    onRefresh = { viewModel.refreshAll(isPullRefresh = true) },
                    modifier = Modifier.weight(1f)
                ) {
                    val calls = state.filteredCalls
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 8.dp)
                    ) {
                        // The empty message is an extra item inside the LazyColumn rather than a
                        // replacement for it, so the list still exists and the pull gesture still
                        // works when there are no calls.
                        if (calls.isEmpty()) {
                            item { Text("No calls to show yet.", color = TextSecondary, fontSize = 13.sp) }
                        }
                        // Cards are keyed by call id, so a card keeps its state when a refresh
                        // reorders or inserts calls; two calls with the same id in one list would
                        // make LazyColumn throw.
                        itemsIndexed(calls, key = { _, call -> call.id }) { index, call ->
                            val isPlayingThis = playbackState.let { it is PlaybackState.Playing && it.callId == call.id }
                            // isPlayingThis is true only when playback is Playing and belongs to
                            // this card, so the button stops audio here and starts this card's
                            // recording anywhere else, even while another card is Loading or
                            // Playing. callCardContent takes the current composer and 0 as its
                            // changed flags, and the index and list size decide whether a gap
                            // follows the card.
                            callCardContent(
                                call,
                                call.id in state.expandedCallIds,
                                state.transcripts[call.id] ?: emptyList(),
                                call.id in state.loadingTranscripts,
                                playbackState,
                                { if (isPlayingThis) viewModel.stopAudio() else viewModel.playRecording(call) },
                                { viewModel.toggleTranscript(call.id) },
                                Modifier,
                                index,
                                calls.size,
                                currentComposer,
                                0
                            )
                        }
                    }
                }
            }
        }

        if (showServerDialog) {
            // The typed URL goes straight to setServerUrl; the tests show it saved to preferences
            // and loaded, or shown as Offline when nothing answers.
            ServerSettingsDialog(
                currentUrl = state.serverUrl,
                onDismiss = { showServerDialog = false },
                onSaveUrl = viewModel::setServerUrl
            )
        }
        if (showForwardingDialog) {
            ForwardingDialog(onDismiss = { showForwardingDialog = false })
        }
        if (showSimulationDialog) {
            // The dialog receives isSimulating, which is the same flag that lights the progress
            // bar above.
            SimulationDialog(
                isSimulating = state.isSimulating,
                onDismiss = { showSimulationDialog = false },
                onRunScenario = viewModel::runSimulation
            )
        }
    }
}

/**
 * Four of these share one row spread with SpaceBetween, and the tests click each one by its label
 * text.
 */
@Composable
private fun HeaderButton(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = BrandPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The caller's modifier comes first in the chain, so its weight applies before the clip,
 * background and padding, and each box sizes itself from the row's share.
 */
@Composable
private fun StatBox(label: String, count: Int, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(DarkSurface)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(count.toString(), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = TextSecondary, fontSize = 9.sp, maxLines = 1)
    }
}
