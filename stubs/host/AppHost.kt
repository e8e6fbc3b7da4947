// Stand-in for the Android device that hosts the app, for the README's start command: starts the
// backend stand-in, points the app's API address setting at it, runs MainActivity under
// Robolectric and prints the texts the screen shows.
package com.wellanex.vpn.stubs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import com.wellanex.vpn.android.API_BASE_URL_PROPERTY
import com.wellanex.vpn.android.MainActivity
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main() {
    val backend = BackendStub()
    System.setProperty(API_BASE_URL_PROPERTY, backend.baseUrl)
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    backend.close()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showScreen() {
        // Lets the first refresh reach the backend and come back.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.waitForIdle()
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println(texts(it).joinToString("\n", postfix = "\n")) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap(::texts)
}
