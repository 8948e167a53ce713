package com.elvodex.hvfan

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.elvodex.hvfan.stubs.Elm327CarStandIn
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The jobs through MainActivity's content, composed by the Compose desktop host, with the car in range. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * JUnit builds a new test instance per test method, so every test starts with a fresh car:
     * ready, bus on and fan not forced.
     */
    private val car = Elm327CarStandIn()

    private fun dashboard(test: ComposeUiTest.() -> Unit) = runDesktopComposeUiTest(480, 960) {
        car.install(RuntimeEnvironment.getApplication(), bonded = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() runs onCreate, which must already have called setContent; otherwise content is
        // null and the !! throws before any test step.
        setContent(activity.content!!)
        test()
    }

    /**
     * Returns a Boolean instead of asserting, so it can run inside waitUntil polls; it matches
     * substrings across all nodes and allows none or several matches, where onNodeWithText would
     * throw.
     */
    private fun ComposeUiTest.has(text: String) = onAllNodes(androidx.compose.ui.test.hasText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.connect() {
        onNodeWithText("CONNETTI OBD").performClick()
        onNodeWithText("OBDII BLE").performClick()
        waitUntil(timeoutMillis = 10_000) { has("OBD: CONNECTED") && has("Bus CAN agganciato") }
    }

    /** The start (README): the dashboard, each tab's body, and the screen written to target/dashboard.png. */
    @Test
    fun startShowsEachTab() = dashboard {
        onNodeWithText("Temperatura batteria HV").assertExists()
        onNodeWithText("VENTOLA HV").performClick()
        onNodeWithText("FORZA VENTOLA").assertExists()
        onNodeWithText("ECU CODING").performClick()
        onNodeWithText("LEGGI CONFIGURAZIONE ECU").assertExists()
        onNodeWithText("GR COCKPIT").performClick()
        onNodeWithText("Modalità ventola").assertExists()
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", File("target/dashboard.png"))
    }

    @Test
    fun pickerConnectsAndDisconnects() = dashboard {
        onNodeWithText("CONNETTI OBD").performClick()
        onNodeWithText("ASSOCIATO").assertExists()
        onNodeWithText("OBDII BLE").performClick()
        waitUntil(timeoutMillis = 10_000) { has("OBD: CONNECTED") }
        // "AGGANCIATO" is a substring of "NON AGGANCIATO", so the negated clause is what separates
        // the hooked state from the not-hooked one.
        waitUntil(timeoutMillis = 10_000) { has("AGGANCIATO") && !has("NON AGGANCIATO") }
        onNodeWithText("DISCONNETTI").performClick()
        waitUntil(timeoutMillis = 10_000) { has("OBD: DISCONNECTED") }
    }

    @Test
    fun ecuTabShowsTheCarsCustomizations() = dashboard {
        connect()
        onNodeWithText("ECU CODING").performClick()
        onNodeWithText("LEGGI CONFIGURAZIONE ECU").performClick()
        waitUntil(timeoutMillis = 10_000) { has("SALVATO") }
        onNodeWithText("CONTINUOUS").assertExists()
        onNodeWithText("BY_SHIFT_D").assertExists()
    }

    @Test
    fun fanTabForcesAndReleasesTheCarsFan() = dashboard {
        connect()
        onNodeWithText("VENTOLA HV").performClick()
        // The test expects the level to start at 1, so two presses give 3, which the car records
        // once the force command arrives.
        onNodeWithContentDescription("Livello +").performClick()
        onNodeWithContentDescription("Livello +").performClick()
        onNodeWithText("FORZA VENTOLA").performClick()
        waitUntil(timeoutMillis = 10_000) { car.fanLevel == 3 }
        onNodeWithText("RILASCIA VENTOLA").performClick()
        waitUntil(timeoutMillis = 10_000) { car.fanLevel == null }
    }

    @Test
    fun logShowsTheExchange() = dashboard {
        connect()
        waitUntil(timeoutMillis = 10_000) { has("TX >>> 0100") && has("RX <<< 4100BE1FA813") }
    }
}
