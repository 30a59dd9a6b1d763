/*
 * Holds three filter choices, ALL, CALLBACKS and RECORDINGS, with no extra data.
 */
package com.mirelio.aicallassistant.data

enum class CallFilter { ALL, CALLBACKS, RECORDINGS }
