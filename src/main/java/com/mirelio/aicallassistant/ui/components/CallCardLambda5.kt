package com.mirelio.aicallassistant.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.mirelio.aicallassistant.data.CallItem
import com.mirelio.aicallassistant.data.TranscriptTurn
import com.mirelio.aicallassistant.util.PlaybackState

class CallCardLambda5(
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
