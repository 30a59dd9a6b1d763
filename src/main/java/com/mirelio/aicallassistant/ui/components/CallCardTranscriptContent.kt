/*
 * Renders a call's dialogue as a dark rounded panel with a small heading, followed by either one
 * status line or one rounded bubble per transcript turn. The two constructor values are the only
 * inputs, and invoking the instance composes the panel from them. Turns whose speaker is
 * "assistant" in any letter case are labelled as the AI receptionist with the variant background
 * and blue label, and every other speaker is shown as the caller in green.
 */
package com.mirelio.aicallassistant.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirelio.aicallassistant.data.TranscriptTurn
import com.mirelio.aicallassistant.ui.theme.DarkBackground
import com.mirelio.aicallassistant.ui.theme.DarkSurface
import com.mirelio.aicallassistant.ui.theme.DarkSurfaceVariant
import java.util.Locale

// Content of the transcript section shown inside the call card's AnimatedVisibility.
internal class CallCardTranscriptContent(
    private val transcripts: List<TranscriptTurn>?,
    private val isLoadingTranscript: Boolean,
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        // The first padding sits before clip and background, so its 10dp becomes a gap above the
        // panel, while the final 12dp padding lies inside the dark background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(DarkBackground)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Turn-by-turn dialogue:",
                color = Color(0xFF64748B),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )
            // Null and empty lists are treated alike, and the loading flag only chooses the
            // message here, so a non-empty list is still drawn while loading is true.
            if (transcripts.isNullOrEmpty()) {
                Text(
                    text = if (isLoadingTranscript) "Loading dialogue..." else "No transcript available.",
                    color = Color(0xFF64748B),
                    fontSize = 12.sp
                )
            } else {
                // Turns are drawn in list order. Lowercasing with Locale.ROOT keeps the match
                // independent of the device locale, so "ASSISTANT" counts as AI but "assistant "
                // with a trailing space does not.
                transcripts.forEach { t ->
                    val isAi = t.speaker.lowercase(Locale.ROOT) == "assistant"
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isAi) DarkSurfaceVariant else DarkSurface)
                            .padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = if (isAi) "🤖 AI Receptionist" else "👤 Caller",
                            color = if (isAi) Color(0xFF93C5FD) else Color(0xFF34D399),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The bubble column has no spacing of its own, so this 2dp spacer is the
                        // only gap between label and text.
                        Spacer(modifier = Modifier.height(2.dp))
                        // The turn's text is shown in full with no line limit, so long turns make
                        // the bubble grow taller.
                        Text(
                            text = t.content,
                            color = Color(0xFFF1F5F9),
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
        }
    }
}
