package com.wellanex.vpn.android.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.wellanex.vpn.android.API_BASE_URL_PROPERTY
import com.wellanex.vpn.android.MainActivity
import com.wellanex.vpn.android.data.BackendApi
import com.wellanex.vpn.stubs.BackendStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in, then MainActivity pointed at it; the helpers act as a user would. */
abstract class ScreenTest {
    val backend = BackendStub().also { System.setProperty(API_BASE_URL_PROPERTY, it.baseUrl) }
    val api = BackendApi(backend.baseUrl)

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun closeBackend() = backend.close()

    /** Runs the main looper, advancing its clock, until [done] holds (or a few rounds pass). */
    fun settle(rounds: Int = 500, done: () -> Boolean = { false }) {
        repeat(rounds) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
    }

    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun texts() = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .joinToString("\n") { it.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") }

    fun await(text: String) {
        settle { shows(text) }
        assertTrue("not on screen: $text\n" + texts(), shows(text))
    }

    fun click(text: String) {
        val button = hasText(text) and hasClickAction() and isEnabled()
        settle { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performClick()
        settle(rounds = 3)
    }

    fun type(label: String, value: String) {
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)
    }

    /** Dismisses the startup popup, then logs in from the login screen. */
    fun logIn(username: String = "alice", password: String = "secret1") {
        click("知道了")
        type("用户名", username)
        type("密码", password)
        click("登录")
    }

    /** Registers through the API, then logs in from the screen and waits for the home screen. */
    fun signedIn(username: String = "alice") {
        api.register(username, "secret1", "fp-other", "Other")
        logIn(username)
        await("一键连接")
    }
}
