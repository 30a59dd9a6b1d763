/*
 * Holds id, speaker and content, with createdAt optional when constructing.
 */
package com.mirelio.aicallassistant.data

data class TranscriptTurn(
    val id: String,
    val speaker: String,
    val content: String,
    val createdAt: String = ""
)
