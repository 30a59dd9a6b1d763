/*
 * States a single player moves through; every state except Idle carries the id of its call.
 */
package com.mirelio.aicallassistant.util

sealed class PlaybackState {
    object Idle : PlaybackState()
    data class Loading(val callId: String) : PlaybackState()
    data class Playing(val callId: String) : PlaybackState()
    data class Paused(val callId: String) : PlaybackState()
    data class Error(val callId: String, val message: String) : PlaybackState()
}
