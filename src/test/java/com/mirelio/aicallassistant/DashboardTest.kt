/*
 * Drives the whole app through MainActivity under Robolectric: each test serves its own data from
 * a FakeBackend, then reads or clicks the Compose tree by text. start serves a healthy dashboard,
 * whose default counts 17, 23, 31, 41 and 53 are all distinct so each text match points at one
 * box. It then launches the app pointed at that backend and waits for Online, so every test begins
 * after a first successful load. Changes to the backend take effect only on the next request, so
 * tests change responses and then trigger a refresh, a click or a dialog action. viewModel() reads
 * the activity's AssistantViewModel to check state that has no visible text.
 */
package com.mirelio.aicallassistant

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirelio.aicallassistant.ui.AssistantViewModel
import com.mirelio.aicallassistant.util.PlaybackState
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * One test a job, each through MainActivity against a backend on 127.0.0.1. Tests of several cards
 * take a tall screen, so that the list composes them all; the dialogs with a text field keep the
 * default one (Robolectric's issue 8460: a sized screen hangs a text field in a dialog).
 */
@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = FakeBackend()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stop() {
        scenario.close()
        backend.close()
    }

    /**
     * Builds the JSON for one call whose id is "id" plus the number. extra is pasted before the
     * closing brace, so it must start with a comma, and a key it repeats comes after the original;
     * the +912 card in the first test relies on this, since its blank started_at must win to show
     * "Recent".
     */
    private fun call(number: String, extra: String = "") =
        """{"id":"id$number","caller_number":"$number","started_at":"2026-12-16T09:30:00.123","summary":"About $number"$extra}"""

    private fun start(vararg calls: String, counts: List<Int> = listOf(17, 23, 31, 41, 53)) {
        backend.dashboard(counts, *calls)
        scenario = launchApp(backend.url)
        rule.waitForText("Online", substring = true)
    }

    private fun viewModel(): AssistantViewModel {
        lateinit var viewModel: AssistantViewModel
        // onActivity runs on the main thread and blocks until it is done, so the lateinit is set
        // before the return; the view model comes from the activity's own store.
        scenario.onActivity { viewModel = ViewModelProvider(it)[AssistantViewModel::class.java] }
        return viewModel
    }

    /**
     * Unlike assertExists, this returns false instead of failing, so a list of presence flags can
     * be compared in one assertion.
     */
    private fun exists(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes the next started intent off Robolectric's queue and asserts that it is a dial intent;
     * each call consumes one intent.
     */
    private fun dialed(): Intent = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_DIAL, it.action) }

    @Config(qualifiers = TALL)
    @Test fun dashboardLoadsStatsAndCardsOnline() {
        start(call("+911", ""","caller_name":"Asha""""), call("+912", ""","started_at":"""""))
        listOf("17", "23", "31", "41", "53", "Asha", "+911", "+912", app.getString(R.string.app_name)).forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onNodeWithText("● Online · ${backend.url}").assertExists()
        // The card's date label: "MM-dd HH:mm" of an ISO time, "Recent" for a blank one.
        rule.onNodeWithText("12-16 09:30").assertExists()
        rule.onNodeWithText("Recent").assertExists()
    }

    @Config(qualifiers = TALL)
    @Test fun refreshButtonAndPullReload() {
        start(call("+911"))
        // The second load adds a card and changes the first count to 60, so waiting for +912 and
        // then finding 60 proves the button reloaded both the calls and the stats.
        backend.dashboard(listOf(60, 0, 0, 0, 0), call("+911"), call("+912"))
        rule.onNodeWithText("Refresh").performClick()
        rule.waitForText("+912")
        rule.onNodeWithText("60").assertExists()
        backend.dashboard(listOf(70, 0, 0, 0, 0), call("+911"))
        // swipeDown on the scrollable list fires PullToRefreshBox; the third load drops +912,
        // which checks removal as well as addition.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        rule.waitForText("70")
        rule.onNodeWithText("+912").assertDoesNotExist()
    }

    @Config(qualifiers = TALL)
    @Test fun filtersKeepCallbacksAndPlayableRecordings() {
        start(
            call("+911", ""","callback_required":true"""),
            call("+912", ""","urgency":"high""""),
            call("+913", ""","urgency":"emergency""""),
            call("+914", ""","recording_status":"recording","recording_storage_path":"/rec/4.wav""""),
            call("+915", ""","recording_status":"recording","recording_storage_path":null"""),
            call("+916", ""","recording_storage_path":"/rec/6.wav""""),
        )
        rule.onNodeWithText("CALLBACKS").performClick()
        rule.waitForIdle()
        // CALLBACKS keeps the callback, high and emergency calls; RECORDINGS keeps only the card
        // with status "recording" and a non-null path, not the one with a null path or the one
        // with a path alone.
        assertEquals(listOf(true, true, true, false, false, false), (1..6).map { exists("+91$it") })
        rule.onNodeWithText("RECORDINGS").performClick()
        rule.waitForIdle()
        assertEquals(listOf(false, false, false, true, false, false), (1..6).map { exists("+91$it") })
    }

    @Config(qualifiers = TALL)
    @Test fun transcriptShowsTurnsBySpeakerAndFailureMessage() {
        start(call("+911"), call("+912"))
        val turns = listOf("assistant" to "May I record?", "caller" to "Yes.", "assistant" to "Thank you.")
            .mapIndexed { i, (speaker, text) -> """{"id":"$i","speaker":"$speaker","content":"$text"}""" }
        // Only the first card's detail path is served; the second card's request gets
        // FakeBackend's 404, which is the failure the last wait expects.
        backend.responses["/api/calls/id+911"] = 200 to call("+911", ""","transcripts":${turns.joinToString(",", "[", "]")}""")
        rule.onAllNodesWithText("View Transcript ▼")[0].performClick()
        rule.waitForText("May I record?")
        // The three turns are counted by their speaker labels: two from the assistant and one from
        // the caller.
        assertEquals(2, rule.onAllNodesWithText("🤖 AI Receptionist").fetchSemanticsNodes().size)
        assertEquals(1, rule.onAllNodesWithText("👤 Caller").fetchSemanticsNodes().size)
        rule.onNodeWithText("Yes.").assertExists()
        rule.onAllNodesWithText("View Transcript ▼")[0].performClick()
        rule.waitForText("Could not load transcript: HTTP 404", substring = true)
    }

    @Test fun recordingPlaysFromItsUrlAndStops() {
        start(call("+911", ""","recording_status":"recording","recording_storage_path":"/data/rec/call_1.wav""""))
        // Robolectric's MediaPlayer is told about this one URL, which is the backend base plus
        // api/recordings/ and the storage path's file name, with a 5000 ms duration and a 500 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${backend.url}api/recordings/call_1.wav"), ShadowMediaPlayer.MediaInfo(5000, 500))
        rule.onNodeWithText("Play Recording").performClick()
        // A second tap while the audio is still preparing leaves it preparing.
        rule.onNodeWithText("Play Recording").performClick()
        assertEquals(PlaybackState.Loading("id+911"), viewModel().playbackState.value)
        // Advancing the main looper by the 500 ms preparation delay moves playback from Loading to
        // Playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        rule.waitForText("Playing Call Recording")
        rule.onNodeWithContentDescription("Stop").performClick()
        rule.waitForText("Play Recording")
        assertEquals(PlaybackState.Idle, viewModel().playbackState.value)
    }

    @Test fun tappingCallerOpensDialer() {
        start(call("+919876543210"))
        rule.onNodeWithText("+919876543210").performClick()
        assertEquals(Uri.parse("tel:+919876543210"), dialed().data)
        // A device with no dialer gets a notice, not a crash.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("+919876543210").performClick()
        assertEquals("No dialer app found", ShadowToast.getTextOfLatestToast())
    }

    @Config(qualifiers = TALL)
    @Test fun demoCallPostsScenarioThenReloadsOrReportsFailure() {
        start()
        // The POST is answered and the dashboard reloads with one new call; the recorded body then
        // shows which scenario fields the app sent.
        backend.responses["/api/test/simulate-call"] = 200 to """{"call_id":"new"}"""
        backend.dashboard(listOf(1, 1, 1, 1, 0), call("+919876543210"))
        rule.onNodeWithText("Demo Call").performClick()
        rule.onNodeWithText("🌐 Acme Website Inquiry (English)").performClick()
        rule.waitForText("Test call processed: 🌐 Acme Website Inquiry (English)")
        rule.waitForText("+919876543210")
        val body = JSONObject(backend.posts.single())
        assertEquals("+919876543210", body.getString("caller_number"))
        assertEquals("en", body.getString("language"))
        assertEquals("Yes, I agree to recording this conversation.", body.getJSONArray("caller_utterances").getString(0))
        assertEquals(3, body.getJSONArray("caller_utterances").length())

        // The second run fails with a 500, and the snackbar must carry the code, method, path and
        // response body in ApiClient's message format.
        backend.responses["/api/test/simulate-call"] = 500 to """{"detail":"pipeline down"}"""
        rule.onNodeWithText("Demo Call").performClick()
        rule.onNodeWithText("🚨 Server Outage Alert (Emergency)").performClick()
        rule.waitForText("Simulation failed: HTTP 500 on POST api/test/simulate-call ({\"detail\":\"pipeline down\"})")
    }

    @Test fun forwardingDialsEncodedCode() {
        start()
        rule.onNodeWithText("Forwarding").performClick()
        // The dialog shows the typed number wrapped in the forwarding code before anything is
        // dialled.
        rule.typeText("0801234567")
        rule.onNodeWithText("*004*0801234567#").assertExists()
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("Activate Busy & Unanswered Forwarding").performClick()
        assertEquals("No dialer app found", ShadowToast.getTextOfLatestToast())
        // With resolution checking off, the dial intent is recorded, and its data string has #
        // percent-encoded as %23.
        shadowOf(app).checkActivities(false)
        rule.onNodeWithText("Activate Busy & Unanswered Forwarding").performClick()
        assertEquals("tel:*004*0801234567%23", dialed().dataString)
    }

    @Test fun backendUrlIsSavedAndLoadedOrShownOffline() {
        start(call("+911"))
        // other serves a different list, and down is closed at once, so its port refuses
        // connections.
        val other = FakeBackend().apply { dashboard(listOf(0, 0, 0, 0, 0), call("+912")) }
        val down = FakeBackend().apply { close() }
        try {
            rule.onNodeWithText("Server").performClick()
            // The URL is typed without its trailing slash, but the saved preference has one, so
            // saving adds the slash.
            rule.typeText(other.url.removeSuffix("/"))
            rule.onNodeWithText("Save Backend Endpoint").performClick()
            rule.waitForText("+912")
            val prefs = app.getSharedPreferences("sample_call_assistant_prefs", Context.MODE_PRIVATE)
            assertEquals(other.url, prefs.getString("server_url", null))

            rule.onNodeWithText("Server").performClick()
            rule.typeText(down.url)
            rule.onNodeWithText("Save Backend Endpoint").performClick()
            rule.waitForText("● Offline · ${down.url}")
            // Switching to a dead server keeps the last loaded calls on screen.
            rule.onNodeWithText("+912").assertExists()
        } finally {
            other.close()
        }
    }

    @Test fun messageIsShownOnceThenCleared() {
        start(call("+911"))
        rule.onNodeWithText("View Transcript ▼").performClick()
        rule.waitForText("Could not load transcript", substring = true)
        // The snackbar leaves by timeout, so advancing the test clock past its display time lets
        // showSnackbar return, after which the screen calls clearSnackbar.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitUntil(10_000) { rule.waitForIdle(); viewModel().uiState.value.snackbarMessage == null }
        assertEquals(false, exists("Could not load transcript"))
    }
}

/**
 * Tall enough for every card of a test's list to compose at once, because LazyColumn composes only
 * the items that fit on screen.
 */
private const val TALL = "w411dp-h2400dp"
