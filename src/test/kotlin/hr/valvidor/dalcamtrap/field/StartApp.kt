/*
 * The app's start on this machine (run by stubs/start, skipped by the normal test run): Robolectric
 * hosts FieldApp and MainActivity from the manifest and saves the first screen to target/start.png.
 * With -Dfield.login=url,user,password it then types that login and saves target/start-stations.png.
 */
package hr.valvidor.dalcamtrap.field

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-hdpi")
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        screenshot("start.png")
        val login = System.getProperty("field.login")?.split(",") ?: return
        val fields = compose.onAllNodes(hasSetTextAction())
        login.forEachIndexed { i, text -> fields[i].performTextReplacement(text) }
        compose.onNodeWithText("Prijava").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Lista lokacija osvježena.").fetchSemanticsNodes().isNotEmpty() }
        // Room hands the stored list to the screen a moment after the refresh message: wait for its rows' checkboxes.
        compose.waitUntil(20_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        screenshot("start-stations.png")
    }

    private fun screenshot(name: String) {
        compose.waitForIdle()
        compose.onRoot().drawWindowTo(File("target", name))
        println("saved target/$name")
    }
}
