/*
 * Fetches dashboard stats, call lists and call details with transcripts from an HTTP JSON backend,
 * and posts simulated calls, all through HttpURLConnection on the IO dispatcher. Each public
 * suspend function wraps its work in runCatching, so connection, HTTP-status and JSON errors come
 * back as a failed Result instead of being thrown. The base URL provider is read again on every
 * request and normalized to end with a slash, so endpoint paths are appended without a leading
 * slash. httpGet and httpPost share the same status check and error message format, and
 * parseCallItem maps one JSON object onto CallItem.
 */
package com.mirelio.aicallassistant.data

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private var baseUrlProvider: () -> String) {

    private fun getBaseUrl(): String {
        val raw = baseUrlProvider().trim()
        return if (raw.endsWith("/")) raw else "$raw/"
    }

    suspend fun checkHealth(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL(getBaseUrl() + "health")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                requestMethod = "GET"
            }
            // Any non-2xx status yields a successful Result of false, while a timeout after 4
            // seconds or a connection error yields a failed Result. The response body is never
            // read.
            conn.responseCode in 200..299
        }
    }

    suspend fun getStats(): Result<DashboardStats> = withContext(Dispatchers.IO) {
        runCatching {
            val jsonStr = httpGet("api/dashboard/stats")
            val obj = JSONObject(jsonStr)
            DashboardStats(
                totalCalls = obj.optInt("total_calls", 0),
                callsToday = obj.optInt("calls_today", 0),
                unreadMessages = obj.optInt("unread_messages", 0),
                recordedCalls = obj.optInt("recorded_calls", 0),
                emergencyCalls = obj.optInt("emergency_calls", 0)
            )
        }
    }

    suspend fun getCalls(limit: Int = 50): Result<List<CallItem>> = withContext(Dispatchers.IO) {
        runCatching {
            // The limit is placed into the query string without encoding. A response without an
            // "items" array gives an empty list.
            val jsonStr = httpGet("api/calls?limit=$limit")
            val root = JSONObject(jsonStr)
            val items = root.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<CallItem>()
            for (i in 0 until items.length()) {
                // getJSONObject throws if an element is not an object, which fails the whole
                // Result rather than skipping that element.
                val item = items.getJSONObject(i)
                list.add(parseCallItem(item))
            }
            list
        }
    }

    suspend fun getCallDetail(callId: String): Result<Pair<CallItem, List<TranscriptTurn>>> = withContext(Dispatchers.IO) {
        runCatching {
            // callId is inserted into the path exactly as given.
            val jsonStr = httpGet("api/calls/$callId")
            val obj = JSONObject(jsonStr)
            val callItem = parseCallItem(obj)
            val turnsArray = obj.optJSONArray("transcripts") ?: JSONArray()
            val transcripts = mutableListOf<TranscriptTurn>()
            for (i in 0 until turnsArray.length()) {
                val t = turnsArray.getJSONObject(i)
                transcripts.add(
                    TranscriptTurn(
                        id = t.optString("id", i.toString()),
                        speaker = t.optString("speaker", "caller"),
                        content = t.optString("content", ""),
                        createdAt = t.optString("created_at", "")
                    )
                )
            }
            Pair(callItem, transcripts)
        }
    }

    suspend fun simulateCall(scenario: SimulationScenario): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val payload = JSONObject().apply {
                put("caller_number", scenario.callerNumber)
                put("language", scenario.language)
                val utts = JSONArray()
                scenario.utterances.forEach { utts.put(it) }
                put("caller_utterances", utts)
            }
            val responseStr = httpPost("api/test/simulate-call", payload.toString())
            val responseObj = JSONObject(responseStr)
            // Falls back to "simulated" when the response has no call_id.
            responseObj.optString("call_id", "simulated")
        }
    }

    fun getRecordingAudioUrl(filename: String): String {
        // Strip any local absolute path and isolate the filename portion
        val cleanName = filename.replace("\\", "/").substringAfterLast("/")
        // Only builds a string and makes no request, e.g. "C:\rec\a.wav" becomes base +
        // "api/recordings/a.wav".
        return getBaseUrl() + "api/recordings/$cleanName"
    }

    private fun parseCallItem(obj: JSONObject): CallItem {
        // startedAt falls back to created_at. For the two nullable fields, isNull is true both for
        // a missing key and for a JSON null, so both cases map to Kotlin null instead of a text
        // value.
        return CallItem(
            id = obj.optString("id", ""),
            callerNumber = obj.optString("caller_number", "Unknown"),
            startedAt = obj.optString("started_at", obj.optString("created_at", "")),
            durationSeconds = obj.optInt("duration_seconds", 0),
            summary = obj.optString("summary", "Call handled by AI receptionist."),
            urgency = obj.optString("urgency", "normal"),
            detectedLanguage = obj.optString("detected_language", "en"),
            consentStatus = obj.optString("consent_status", "unknown"),
            recordingStatus = obj.optString("recording_status", "not_recorded"),
            recordingStoragePath = if (obj.isNull("recording_storage_path")) null else obj.optString("recording_storage_path"),
            callbackRequired = obj.optBoolean("callback_required", false),
            callerName = if (obj.isNull("caller_name")) null else obj.optString("caller_name")
        )
    }

    private fun httpGet(endpoint: String): String {
        val url = URL(getBaseUrl() + endpoint)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000
            readTimeout = 7000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        val code = conn.responseCode
        // On a non-2xx status the error stream, which may be null, is read, and at most 120
        // trimmed characters of it go into the IOException message.
        if (code !in 200..299) {
            val errText = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            throw IOException("HTTP $code on GET $endpoint (${errText.trim().take(120)})")
        }
        return BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
    }

    private fun httpPost(endpoint: String, jsonBody: String): String {
        val url = URL(getBaseUrl() + endpoint)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // These timeouts are longer than the 7 seconds httpGet uses.
            connectTimeout = 15000
            readTimeout = 25000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // The body is written and the writer closed before responseCode is read, because reading
        // the status is what completes the request.
        OutputStreamWriter(conn.outputStream).use { writer ->
            writer.write(jsonBody)
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            val errText = conn.errorStream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            throw IOException("HTTP $code on POST $endpoint (${errText.trim().take(120)})")
        }
        return BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
    }
}
