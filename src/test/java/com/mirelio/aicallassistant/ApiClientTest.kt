/*
 * Tests how ApiClient parses responses and maps errors against a FakeBackend on a free local port.
 * The client is built with a lambda that returns backend.url, so each request reads the current
 * address. Each test fills backend.responses with exact path-and-query keys before calling the
 * client, and @After stops the server.
 */
package com.mirelio.aicallassistant

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mirelio.aicallassistant.data.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    private val backend = FakeBackend()
    private val client = ApiClient { backend.url }

    @After fun stop() = backend.close()

    /**
     * The first item has explicit nulls and no started_at, while the second leaves the nullable
     * fields out and carries its own started_at, so both kinds of absence and the fallback to
     * created_at are checked.
     */
    @Test fun missingOrNullFieldsParseAsNullAndStartedAtFallsBackToCreatedAt() = runBlocking {
        backend.responses["/api/calls?limit=50"] = 200 to """{"items":[
            {"id":"1","caller_number":"+1","summary":"s","caller_name":null,"recording_storage_path":null,"created_at":"2026-01-02T03:04:05"},
            {"id":"2","caller_number":"+2","summary":"s","started_at":"2026-05-06T07:08:09","created_at":"2026-01-01T00:00:00"}]}"""
        val (first, second) = client.getCalls().getOrThrow()
        assertNull(first.callerName)
        assertNull(first.recordingStoragePath)
        assertEquals("2026-01-02T03:04:05", first.startedAt)
        assertNull(second.callerName)
        assertNull(second.recordingStoragePath)
        assertEquals("2026-05-06T07:08:09", second.startedAt)
    }

    /**
     * getStats fails with a message that starts with the code, method and path, while checkHealth
     * turns any answered status into false and fails only when no server answers at all.
     */
    @Test fun non2xxFailsWithItsCodeButHealthAnswersFalse() = runBlocking {
        backend.responses["/api/dashboard/stats"] = 503 to """{"detail":"down"}"""
        backend.responses["/health"] = 503 to "{}"
        val error = client.getStats().exceptionOrNull()!!
        assertTrue(error.message!!, error.message!!.startsWith("HTTP 503 on GET api/dashboard/stats"))
        assertEquals(false, client.checkHealth().getOrThrow())
        backend.close()
        assertTrue(client.checkHealth().isFailure)
    }
}
