/*
 * Plays one call's audio at a time from a URL with MediaPlayer and publishes progress as a
 * PlaybackState flow for the UI to observe. play() either toggles pause and resume for the call
 * already loaded, or stops the old player and starts asynchronous preparation for a new one.
 * Listeners then move the state to Playing, to Idle on completion, or to Error. mediaPlayer and
 * currentCallId together track the loaded call, and stop() clears both and releases the player.
 */
package com.mirelio.aicallassistant.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioPlayerManager {
    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Completion and error clear this but keep mediaPlayer, so the next play() for that call fails
     * the toggle check and reloads through stop().
     */
    private var currentCallId: String? = null

    fun play(callId: String, audioUrl: String) {
        // A second play() for the current call toggles pause and resume instead of reloading.
        // While the player is still preparing there is nothing to pause or start yet.
        if (currentCallId == callId && mediaPlayer != null) {
            if (_state.value is PlaybackState.Loading) return
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.pause()
                _state.value = PlaybackState.Paused(callId)
            } else {
                mediaPlayer?.start()
                _state.value = PlaybackState.Playing(callId)
            }
            return
        }
        stop()
        currentCallId = callId
        _state.value = PlaybackState.Loading(callId)
        try {
            // Assigned before configuration so the catch block can release a half-built player,
            // for example when setDataSource throws.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build(),
                )
                setDataSource(audioUrl)
                setOnPreparedListener {
                    start()
                    _state.value = PlaybackState.Playing(callId)
                }
                setOnCompletionListener {
                    _state.value = PlaybackState.Idle
                    currentCallId = null
                }
                setOnErrorListener { _, what, extra ->
                    _state.value = PlaybackState.Error(callId, "Audio playback error: ($what, $extra)")
                    currentCallId = null
                    true
                }
                // Returns at once; the prepared listener starts playback later.
                prepareAsync()
            }
        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            _state.value = PlaybackState.Error(callId, e.message ?: "Failed to play audio")
            currentCallId = null
        }
    }

    fun stop() {
        // stop() can throw in some player states; the finally block still releases the player and
        // resets to Idle.
        try {
            mediaPlayer?.stop()
        } catch (_: Exception) {
        } finally {
            mediaPlayer?.release()
            mediaPlayer = null
            currentCallId = null
            _state.value = PlaybackState.Idle
        }
    }
}
