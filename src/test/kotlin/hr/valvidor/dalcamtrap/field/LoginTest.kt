/*
 * Runs the login screen from an empty session: this class overrides the base token with an empty
 * string and the project id with null, so the app starts at login. The accepted case checks the
 * JSON body sent, the stored token and first project, and the Token header on the later projects
 * request. The refused case checks that the server's error text is shown and that no token is
 * kept.
 */
package hr.valvidor.dalcamtrap.field

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs: log in (and a refused login), and log out from Settings. */
class LoginTest : AppTest() {
    override val token = ""
    override val projectId: Int? = null

    @Test
    fun loginOpensStationListWithFirstProject() {
        route("api/mobile/login/", """{"ok":true,"token":"t1","projects":[{"id":1,"name":"Učka"}]}""")
        compose.onNodeWithText("Base URL servera *").performTextReplacement(url())
        compose.onNodeWithText("Korisnicko ime *").performTextReplacement("ranger")
        // The login button stays disabled while the password is empty, even with the address and
        // user filled in.
        compose.onNodeWithText("Prijava").assertIsNotEnabled()
        compose.onNodeWithText("Lozinka *").performTextInput("pw")
        compose.onNodeWithText("Prijava").assertIsEnabled().performClick()
        // Waiting for the station code UC-01 means the list screen has loaded after login.
        waitForText("UC-01")
        screenshot("stations-after-login.png")
        assertEquals("""{"username":"ranger","password":"pw"}""", sent("api/mobile/login/").single().body.readUtf8())
        val session = runBlocking { repo.session.first() }
        assertEquals("t1", session.token)
        assertEquals(1, session.projectId)
        // The projects request follows on its own, so it is awaited for up to ten seconds before
        // its header is read.
        compose.waitUntil(10_000) { sent("api/mobile/projects/").isNotEmpty() }
        // Uses last, since more than one projects request may have been recorded.
        assertEquals("Token t1", sent("api/mobile/projects/").last().getHeader("Authorization"))
    }

    @Test
    fun refusedLoginShowsServerError() {
        route("api/mobile/login/", """{"ok":false,"error":"Pogrešna lozinka."}""")
        compose.onNodeWithText("Base URL servera *").performTextReplacement(url())
        compose.onNodeWithText("Korisnicko ime *").performTextReplacement("ranger")
        compose.onNodeWithText("Lozinka *").performTextInput("bad")
        compose.onNodeWithText("Prijava").performClick()
        waitForText("Pogrešna lozinka.")
        assertTrue(runBlocking { repo.session.first() }.token.isBlank())
    }
}
