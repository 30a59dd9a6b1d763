/*
 * Shared test helpers. launchApp prepares a start like a new process and opens MainActivity;
 * waitForText and typeText are ComposeTestRule extensions the UI tests use; and FakeBackend is an
 * in-process HTTP server. FakeBackend binds port 0 so the OS picks a free port and serves every
 * request from one root context. Its collections are concurrent because the server thread records
 * posts and reads responses while the test thread does the reverse.
 */
package com.mirelio.aicallassistant

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part of a start: points the app's own server_url preference at [url], then launches.
 * Each test is a new process with a new Application, so lifecycle's static factory, which keeps
 * the first Application it saw, starts empty as in a new process.
 */
fun launchApp(url: String): ActivityScenario<MainActivity> {
    // Clears the private static _instance through reflection before each launch; the name must
    // match the lifecycle library's field, or getDeclaredField throws.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("sample_call_assistant_prefs", Context.MODE_PRIVATE)
        .edit().putString("server_url", url).commit()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { waitForIdle(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Sets the text field's text without focusing it: a focused field's blinking cursor keeps Compose busy. */
fun ComposeTestRule.typeText(text: String) =
    onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

/** A backend on 127.0.0.1 for tests: answers each path and query from [responses], records POST bodies. */
class FakeBackend : AutoCloseable {
    val responses = ConcurrentHashMap<String, Pair<Int, String>>()
    val posts = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestMethod == "POST") posts += exchange.requestBody.readBytes().decodeToString()
            // The key is the raw request URI including its query, so "/api/calls?limit=50" matches
            // only that exact query, and anything unregistered gets a 404 with a detail body.
            val (code, body) = responses[exchange.requestURI.toString()] ?: (404 to """{"detail":"Not Found"}""")
            val bytes = body.toByteArray()
            // The length is sent before the body; an empty body sends 0, which HttpServer treats
            // as a chunked body of any length that ends when the stream is closed.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/"

    /** Serves a healthy dashboard with these five counts and calls (JSON objects). */
    fun dashboard(counts: List<Int>, vararg calls: String) {
        responses["/health"] = 200 to "{}"
        val names = listOf("total_calls", "calls_today", "unread_messages", "recorded_calls", "emergency_calls")
        // Names are zipped with counts in order, so the list must hold five numbers in the
        // screen's box order; extra numbers are dropped and missing ones leave their keys out.
        responses["/api/dashboard/stats"] = 200 to names.zip(counts).joinToString(",", "{", "}") { (k, v) -> "\"$k\":$v" }
        // With no calls this still serves an items key holding an empty array.
        responses["/api/calls?limit=50"] = 200 to calls.joinToString(",", """{"items":[""", "]}")
    }

    override fun close() = server.stop(0)
}
