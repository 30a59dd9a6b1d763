package com.mirelio.aicallassistant

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SmokeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launches() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        app.getSharedPreferences("sample_call_assistant_prefs", 0).edit().putString("server_url", "http://127.0.0.1:9/").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            assertEquals("AI Call Assistant", app.getString(R.string.app_name))
            rule.onNodeWithText("AI Call Assistant").assertExists()
        }
    }
}
