/*
 * Draws one call card of the dashboard's list inside a restart group built by hand.
 * callCardContent opens the group, runs the card's content with the given composer and changed
 * flags, and closes the group; if the runtime returns a scope, it stores a CallCardRestartLambda
 * in it. That object holds every argument, so when the scope is invalidated the runtime invokes
 * it, and it calls callCardContent again with the same values and a fresh composer. Any parameter
 * added to callCardContent must also be added to the class and passed in both places in the same
 * order, or a restart would draw with stale or shifted values.
 */
package com.mirelio.aicallassistant.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirelio.aicallassistant.data.CallItem
import com.mirelio.aicallassistant.data.TranscriptTurn
import com.mirelio.aicallassistant.util.PlaybackState

/**
 * The class implements Function2 because updateScope takes a (Composer, Int) -> Unit; its fields
 * are exact copies of one call's arguments and are never changed.
 */
class CallCardRestartLambda(
    val item: CallItem,
    val showTranscript: Boolean,
    val transcripts: List<TranscriptTurn>,
    val isLoadingTranscript: Boolean,
    val playbackState: PlaybackState,
    val onPlayClick: () -> Unit,
    val onTranscriptClick: () -> Unit,
    val modifier: Modifier,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards every captured argument unchanged, then the composer and changed flags, so the card
     * can be redrawn later from this object alone.
     */
    override fun invoke(composer: Composer, changed: Int) {
        callCardContent(
            item,
            showTranscript,
            transcripts,
            isLoadingTranscript,
            playbackState,
            onPlayClick,
            onTranscriptClick,
            modifier,
            index,
            count,
            composer,
            changed
        )
    }
}

/**
 * The restart lambda of one card of the dashboard's list: draws CallCard for the item, keeps a gap
 * below every card but the last, and hands CallCardRestartLambda to the group's update scope so
 * that the card can be redrawn from that object alone.
 */
fun callCardContent(
    item: CallItem,
    showTranscript: Boolean,
    transcripts: List<TranscriptTurn>,
    isLoadingTranscript: Boolean,
    playbackState: PlaybackState,
    onPlayClick: () -> Unit,
    onTranscriptClick: () -> Unit,
    modifier: Modifier,
    index: Int,
    count: Int,
    composer: Composer,
    changed: Int,
) {
    // Every card uses this same fixed key, and the group opened here has to be closed by the
    // endRestartGroup call below, or the composer's group stack is left unbalanced.
    val group = composer.startRestartGroup(0x43616c6c)
    val content: @Composable () -> Unit = {
        CallCard(
            call = item,
            isExpanded = showTranscript,
            transcripts = transcripts,
            isLoadingTranscript = isLoadingTranscript,
            playbackState = playbackState,
            onToggleTranscript = onTranscriptClick,
            onPlayAudio = onPlayClick,
            modifier = modifier
        )
        if (index < count - 1) {
            Spacer(Modifier.height(12.dp))
        }
    }
    // The composable lambda is called as a plain two-argument function, which hands it this
    // group's composer and the caller's changed flags directly.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(group, changed)
    // endRestartGroup returns null when nothing inside the group can invalidate it, and only in
    // that case is no restart object stored.
    group.endRestartGroup()?.updateScope(
        CallCardRestartLambda(item, showTranscript, transcripts, isLoadingTranscript, playbackState, onPlayClick, onTranscriptClick, modifier, index, count)
    )
}
