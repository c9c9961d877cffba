/*
 * Drives the Settings screen of a logged-in app: it shows the session, asks the server for an
 * update by version code, and logs out. Each test opens Settings only after the station list shows
 * UC-01. The logout test checks the POST request and its token header. It checks that the login
 * form keeps the address and user while the token and project are cleared. It also checks that
 * Back then closes the activity instead of returning to the list.
 */
package hr.valvidor.dalcamtrap.field

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 15 and 16: Settings' update check, and logging out. */
class SettingsTest : AppTest() {
    // Logout navigates after suspend calls; this keeps that resume on the test's main thread.
    override val effectContext get() = StandardTestDispatcher()

    private fun openSettings() {
        // UC-01 shows that the list has loaded, so the Settings tap and the later checks see a
        // settled session.
        waitForText("UC-01")
        compose.onNodeWithText("Postavke").performClick()
        waitForText("Provjeri ažuriranje")
    }

    @Test
    fun settingsShowSessionAndCheckForUpdate() {
        // A response reporting update 1.0.20 with code 20; the screen shows the version name
        // together with the download link.
        route("api/mobile/app-update/", """{"ok":true,"update_available":true,"latest":{"id":3,"version_name":"1.0.20","version_code":20,"download_url":"https://x.hr/f.apk"}}""")
        openSettings()
        listOf("Server: ${url()}", "Korisnik: ranger", "Projekt: Učka", "Verzija: 1.0.19").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Provjeri ažuriranje").performClick()
        waitForText("Dostupna nova verzija 1.0.20. Download: https://x.hr/f.apk")
        screenshot("settings-update.png")
        // The check sends the app's own version code, 19, as a query parameter.
        assertTrue(sent("api/mobile/app-update/").single().path!!.endsWith("?version_code=19"))
        // The same route now reports no update, which gives the up-to-date message.
        route("api/mobile/app-update/", """{"ok":true,"update_available":false,"latest":{"id":2,"version_name":"1.0.19","version_code":19}}""")
        compose.onNodeWithText("Provjeri ažuriranje").performClick()
        waitForText("App je ažuriran.")
    }

    @Test
    fun logoutClearsTokenAndKeepsAddressAndUser() {
        route("api/mobile/logout/", """{"ok":true}""")
        openSettings()
        compose.onNodeWithText("Odjava").performClick()
        // The password field's label shows that the login screen is open.
        waitForText("Lozinka *")
        screenshot("login-after-logout.png")
        val logout = sent("api/mobile/logout/").single()
        assertEquals("POST" to "Token tok", logout.method to logout.getHeader("Authorization"))
        compose.onNodeWithText("Base URL servera *").assert(hasText(url()))
        compose.onNodeWithText("Korisnicko ime *").assert(hasText("ranger"))
        val session = runBlocking { repo.session.first() }
        assertEquals(Triple("", url(), "ranger"), Triple(session.token, session.baseUrl, session.username))
        assertNull(session.projectId)
        // Runs on the activity itself: pressing Back on the login screen after logout must finish
        // it.
        compose.activityRule.scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue("Back must leave the app, not return to the list", it.isFinishing)
        }
    }
}
