/*
 * Holds one call as an immutable record; only id, callerNumber, startedAt and summary lack
 * defaults, and status fields accept any string.
 */
package com.mirelio.aicallassistant.data

data class CallItem(
    val id: String,
    val callerNumber: String,
    val startedAt: String,
    val durationSeconds: Int = 0,
    val summary: String,
    val urgency: String = "normal",
    val detectedLanguage: String = "en",
    val consentStatus: String = "unknown",
    val recordingStatus: String = "not_recorded",
    val recordingStoragePath: String? = null,
    val callbackRequired: Boolean = false,
    val callerName: String? = null
)
