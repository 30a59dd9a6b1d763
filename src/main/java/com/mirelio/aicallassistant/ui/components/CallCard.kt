/*
 * Renders one call as a dark card: a caller header that opens the dialer, chips for urgency,
 * language and recording, the summary, an optional recording player and a collapsible transcript.
 * CallCard keeps no state of its own. Expansion, transcript data, loading flags and the shared
 * playback state all come in as parameters, and taps go back up through onToggleTranscript and
 * onPlayAudio. Each chip is a private composable that maps a raw string field to a fixed label and
 * color set, with a default for unknown values. formatDateTime cuts the ISO start time down to a
 * short month-day and time string for the header.
 */
package com.mirelio.aicallassistant.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirelio.aicallassistant.data.CallItem
import com.mirelio.aicallassistant.data.TranscriptTurn
import com.mirelio.aicallassistant.ui.theme.BrandPrimary
import com.mirelio.aicallassistant.ui.theme.BrandSecondary
import com.mirelio.aicallassistant.ui.theme.DarkSurface
import com.mirelio.aicallassistant.ui.theme.DarkSurfaceVariant
import com.mirelio.aicallassistant.ui.theme.StatusAmber
import com.mirelio.aicallassistant.ui.theme.StatusRed
import com.mirelio.aicallassistant.ui.theme.TextPrimary
import com.mirelio.aicallassistant.ui.theme.TextSecondary
import com.mirelio.aicallassistant.util.PlaybackState

/**
 * Stateless card for one call. The caller decides whether the transcript is expanded and owns the
 * transcript list and the playback state, so toggling or playing only has an effect if the caller
 * updates those parameters in response to the callbacks.
 */
@Composable
fun CallCard(
    call: CallItem,
    isExpanded: Boolean,
    transcripts: List<TranscriptTurn>?,
    isLoadingTranscript: Boolean,
    playbackState: PlaybackState,
    onToggleTranscript: () -> Unit,
    onPlayAudio: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // playbackState is shared by every card in the list, so the state alone is not enough; the
    // callId must match this call. Otherwise every card would show Playing or Loading while any
    // single recording plays.
    val isPlayingThis = playbackState is PlaybackState.Playing && playbackState.callId == call.id
    val isLoadingAudio = playbackState is PlaybackState.Loading && playbackState.callId == call.id
    
    // The clip and the border use the same 16dp rounded shape, so the 1dp outline follows the
    // clipped corners instead of drawing a square frame.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, DarkSurfaceVariant, RoundedCornerShape(16.dp)),
        colors = CardDefaults.cardColors(containerColor = DarkSurface)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            
            // Caller identification header with click-to-call action
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the icon and caller text area is clickable. The date on the right side of
                // the header stays outside the tap target.
                Row(
                    modifier = Modifier.clickable {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed. A device without a dialer
                        // only gets a short notice.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${call.callerNumber}"))
                        try {
                            context.startActivity(intent)
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(context, "No dialer app found", Toast.LENGTH_SHORT).show()
                        }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Call indicator icon
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(BrandSecondary.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon sits inside a 32dp circular tinted box, so the 16dp glyph is
                        // centered with even padding on every side.
                        Icon(
                            imageVector = Icons.Default.Call,
                            contentDescription = "Call",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF60A5FA)
                        )
                    }
                    
                    Spacer(Modifier.width(10.dp))
                    
                    Column {
                        // The name is preferred; when callerName is null, the number takes the
                        // headline slot and the secondary line below is skipped.
                        Text(
                            text = call.callerName ?: call.callerNumber,
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The number is repeated under the name only when a name exists and
                        // differs from it. For example, a name equal to the number text shows one
                        // line, not two identical ones.
                        if (call.callerName != null && call.callerName != call.callerNumber) {
                            Text(
                                text = call.callerNumber,
                                color = TextSecondary,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                
                // Date and time
                Text(
                    text = formatDateTime(call.startedAt),
                    color = Color(0xFF64748B),
                    fontSize = 11.sp
                )
            }
            
            Spacer(Modifier.height(10.dp))
            
            // Chips: Urgency, Language, Recording Status
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each badge works from the raw string fields, so values such as case or unknown
                // entries are normalized inside the badge functions, not here.
                UrgencyBadge(call.urgency)
                LanguageBadge(call.detectedLanguage)
                // The second argument is true only when the storage path is non-null and has
                // non-whitespace characters. This lets the badge report a saved recording even
                // when the status string is something other than "recording".
                RecordingBadge(call.recordingStatus, !call.recordingStoragePath.isNullOrBlank())
            }
            
            // The summary below falls back to a fixed sentence when the stored summary is empty or
            // only whitespace.
            Spacer(Modifier.height(10.dp))
            
            // AI Summary
            Text(
                text = call.summary.ifBlank { "Call handled by AI receptionist." },
                color = Color(0xFFCBD5E1),
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            
            // Play Recording button / Audio Player
            if (call.recordingStatus == "recording" && !call.recordingStoragePath.isNullOrBlank()) {
                Spacer(Modifier.height(12.dp))
                // The player appears only when the status is exactly "recording" and a non-blank
                // storage path exists. A card whose badge says REC SAVED because of only one of
                // these conditions therefore shows no player.
                AudioPlayerBar(
                    isPlaying = isPlayingThis,
                    isLoading = isLoadingAudio,
                    onPlayPause = onPlayAudio
                )
            }
            
            Spacer(Modifier.height(10.dp))
            
            // Transcript expanding toggle
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onToggleTranscript() }
                    .padding(horizontal = 2.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label and arrow follow isExpanded alone. The text flips only after the
                // caller feeds back a new value, not on the tap itself.
                Text(
                    text = if (isExpanded) "Hide Transcript ▲" else "View Transcript ▼",
                    color = BrandPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                
                // The spinner depends on isLoadingTranscript, not on isExpanded, so it can show
                // beside the toggle while the transcript section is still collapsed.
                if (isLoadingTranscript) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = BrandPrimary,
                        strokeWidth = 2.dp
                    )
                }
            }
            
            // Expandable transcript section
            AnimatedVisibility(
                visible = isExpanded,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically()
            ) {
                // Inside AnimatedVisibility, this is the AnimatedVisibilityScope. It is passed to
                // whatever CallCardTranscriptContent returns, so the transcript content fades and
                // expands together with the section.
                CallCardTranscriptContent(
                    transcripts = transcripts,
                    isLoadingTranscript = isLoadingTranscript
                )(this)
            }
        }
    }
}

/**
 * A single clickable row acts as the play/stop control. Every tap goes to onPlayPause, and the
 * icon shown reflects the isPlaying and isLoading flags computed by CallCard for this call.
 */
@Composable
private fun AudioPlayerBar(
    isPlaying: Boolean,
    isLoading: Boolean,
    onPlayPause: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DarkSurfaceVariant)
            .clickable { onPlayPause() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(BrandSecondary),
                contentAlignment = Alignment.Center
            ) {
                // Loading takes precedence over playing. While audio is loading, the spinner
                // replaces the play or stop icon, whatever isPlaying says.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // While playing, a Close icon with the "Stop" description is shown, so the
                    // same tap target reads as stop instead of play.
                    Icon(
                        imageVector = if (isPlaying) Icons.Default.Close else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Stop" else "Play",
                        modifier = Modifier.size(16.dp),
                        tint = Color.White
                    )
                }
            }
            
            Spacer(Modifier.width(10.dp))
            
            Column {
                Text(
                    text = if (isPlaying) "Playing Call Recording" else "Play Recording",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // This caption is a fixed string. It is not read from the recording or from the
                // call data.
                Text(
                    text = "8kHz mono PCM WAV (Consent Granted)",
                    color = TextSecondary,
                    fontSize = 10.sp
                )
            }
        }
        
        // The trailing check mark is always drawn and has a null contentDescription, so
        // accessibility services skip it as decorative.
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF34D399)
        )
    }
}

/**
 * Kotlin's Triple holds only three values. This data class supplies component1 to component4,
 * which lets UrgencyBadge destructure background, text color, border and label in one declaration.
 */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

@Composable
private fun UrgencyBadge(urgency: String) {
    /**
     * The match ignores case, so "High" or "HIGH" both give the amber HIGH chip. Any value other
     * than emergency or high, including an empty string, falls to the blue NORMAL chip.
     */
    val (bgColor, textColor, border, label) = when (urgency.lowercase()) {
        "emergency" -> Quad(StatusRed.copy(alpha = 0.15f), Color(0xFFF87171), StatusRed.copy(alpha = 0.3f), "EMERGENCY")
        "high" -> Quad(StatusAmber.copy(alpha = 0.15f), Color(0xFFFBBF24), StatusAmber.copy(alpha = 0.3f), "HIGH")
        else -> Quad(Color(0xFF3B82F6).copy(alpha = 0.15f), Color(0xFF60A5FA), Color(0xFF3B82F6).copy(alpha = 0.3f), "NORMAL")
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .border(1.dp, border, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The warning icon and its 3dp gap appear only for emergency. The other levels show
            // the label alone.
            if (urgency.lowercase() == "emergency") {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = textColor
                )
                Spacer(Modifier.width(3.dp))
            }
            Text(text = label, color = textColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun LanguageBadge(lang: String) {
    // Both the short code and the full name are accepted, in any case. For example, "HI" and
    // "Hindi" both map to HINDI, while any other value, including blank, is labeled ENGLISH.
    val displayLang = when (lang.lowercase()) {
        "te", "telugu" -> "TELUGU"
        "hi", "hindi" -> "HINDI"
        else -> "ENGLISH"
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(DarkSurfaceVariant)
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text = displayLang,
            color = TextSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun RecordingBadge(status: String, hasAudio: Boolean) {
    // Either condition is enough for REC SAVED. A status of "recording" with no path still counts,
    // and so does a stored path with any status.
    val isRecorded = status == "recording" || hasAudio
    val (bgColor, textColor, label) = if (isRecorded) {
        Triple(Color(0xFF10B981).copy(alpha = 0.15f), Color(0xFF34D399), "REC SAVED")
    } else {
        Triple(Color(0xFF64748B).copy(alpha = 0.15f), TextSecondary, "NO REC")
    }
    
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Trace for input of the form "YYYY-MM-DDThh:mm:ss.fff": the T becomes a space, everything from
 * the first dot is dropped, and characters 5 up to 16 remain, giving "MM-DD hh:mm".
 */
private fun formatDateTime(isoString: String): String {
    // An empty or whitespace-only timestamp shows the word Recent instead of an empty header slot.
    if (isoString.isBlank()) return "Recent"
    return try {
        // Keeps the "MM-dd HH:mm" part of an ISO timestamp
        val cleanString = isoString.replace("T", " ").substringBefore(".")
        // Sixteen characters are needed for substring(5, 16) to stay in range. A shorter cleaned
        // string, such as a date without a time, is returned whole.
        if (cleanString.length >= 16) {
            cleanString.substring(5, 16)
        } else {
            cleanString
        }
    } catch (e: Exception) {
        // If formatting throws, the raw input string is shown unchanged as the header text.
        isoString
    }
}
