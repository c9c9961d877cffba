/*
 * Drives the station detail screen through Compose test nodes on AppTest's activity, then checks
 * both the screen and the stored data. One test selects and pulls two stations straight through
 * the repository, opens one and switches to the other from the detail. The other test fills in
 * notes, picks photos and a GPX file through faked activity results, adds a visit and saves. Each
 * assertion on the repository, the outbox or the sent requests comes only after waitForText has
 * seen the save and track-point messages.
 */
package hr.valvidor.dalcamtrap.field

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 11 and 12: open a station's detail and switch station; save notes, photos, a track and a visit. */
class StationDetailTest : AppTest() {
    /** Clicks through semantics: a touch near the bottom edge may land on the snackbar instead. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Taps the button that starts a picker, takes the intent the activity last launched for a
     * result and hands it back with RESULT_OK and the given data, so the screen's result handler
     * runs as if files were chosen. The tap must come first, since the intent only exists after
     * it.
     */
    private fun pick(button: String, result: Intent) {
        tap(button)
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun opensDetailFromListSwitchesStationAndGoesBack() {
        waitForText("Lista lokacija osvježena.")
        // The pull answer is set before the sync below sends its request.
        route("api/mobile/sync/pull/", """{"ok":true,"stations":[{"id":11,"code":"UC-01","name":"Poklon","latitude":45.28,"longitude":14.2},
            {"id":12,"code":"UC-02","name":"Vojak","latitude":45.27,"longitude":14.21}]}""")
        // Selection and pull run on the repository while the test thread blocks, so both stations
        // are synced before any click; getOrThrow turns a failed pull into a test failure here.
        runBlocking { listOf(11, 12).forEach { repo.setStationSelected(it, true) }; repo.syncPullSelected(1).getOrThrow() }
        compose.onNodeWithText("UC-01 — Poklon").performClick()
        waitForText("Koordinate: 45.280000, 14.200000")
        compose.onNodeWithText("Promijeni lokaciju").performClick()
        // In the switch menu the open station carries a check mark, so its entry reads "✓ UC-01 —
        // Poklon" while UC-02 keeps its plain title for the next click.
        compose.onNodeWithText("✓ UC-01 — Poklon").assertExists()
        compose.onNodeWithText("UC-02 — Vojak").performClick()
        waitForText("Koordinate: 45.270000, 14.210000")
        screenshot("detail-switched.png")
        compose.onNodeWithContentDescription("Natrag").performClick()
        // The search placeholder shows the list is back, and the detail-only switch button must
        // then be gone.
        waitForText("Pretraga lokacija…")
        compose.onNodeWithText("Promijeni lokaciju").assertDoesNotExist()
    }

    @Test
    fun saveStoresNotesUploadsPhotosAndTrackAndQueuesVisit() {
        waitForText("Lista lokacija osvježena.")
        // Both upload answers are in place before anything is picked; the track answer holds three
        // points, which later show as "Točaka tracka: 3" and as three stored points.
        route("api/mobile/stations/11/photos/", """{"ok":true,"photo":{"id":301,"url":"/media/301.jpg","original_url":"/media/301o.jpg"}}""")
        route("api/mobile/stations/11/tracks/", """{"ok":true,"track":{"id":9,"name":"staza","points":[
            {"lat":45.28,"lon":14.2},{"lat":45.29,"lon":14.21},{"lat":45.3,"lon":14.22}]}}""")
        // Each cache file holds "data " plus its own name, so every uploaded body can be matched
        // back to its file.
        val (a, b, gpx) = listOf("a.jpg", "b.jpg", "staza.gpx").map { Uri.fromFile(File(app.cacheDir, it).apply { writeText("data $it") }) }
        compose.onNodeWithText("UC-01 — Poklon").performClick()
        compose.onNodeWithText("Napomena").performTextReplacement("nova napomena")
        // Two photos arrive through clipData: newRawUri holds a and addItem appends b, which gives
        // "Odabrano slika: 2".
        pick("Dodaj slike", Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // The track comes as a single data Uri, and its file name appears in the label below.
        pick("Odaberi track", Intent().setData(gpx))
        compose.onNodeWithText("Odabrano slika: 2").assertExists()
        compose.onNodeWithText("Odabran track: staza.gpx").assertExists()
        tap("Novi obilazak")
        compose.onNodeWithText("Napomena obilaska").performTextInput("kamera zamijenjena")
        tap("Spremi")
        waitForText("Izmjene spremljene.")
        waitForText("Točaka tracka: 3")
        compose.onNodeWithText("(na čekanju)", substring = true).performScrollTo()
        screenshot("detail-saved.png")
        val station = runBlocking { repo.station(11).first() }!!
        assertEquals("nova napomena" to true, station.notes to station.dirtyNotes)
        // Pending outbox rows are keyed by kind; associate keeps the last row for each kind.
        val outbox = runBlocking { app.container.db.outbox().pending() }.associate { it.kind to JSONObject(it.payloadJson) }
        assertEquals("""{"id":11,"notes":"nova napomena"}""", outbox.getValue("station_notes").toString())
        assertEquals(11, outbox.getValue("visit").getInt("trap_station_id"))
        val photoBodies = sent("api/mobile/stations/11/photos/").map { it.body.readUtf8() }
        // Multipart bodies hold more than the file content, so the regex pulls out just the file
        // text; the list order expects a to be sent before b.
        assertEquals(listOf("data a.jpg", "data b.jpg"), photoBodies.map { Regex("data [ab].jpg").find(it)?.value })
        // Both uploads get the same answer with id 301, and the stored list holds one photo whose
        // url is url() followed by the relative path.
        assertEquals(listOf(url() + "/media/301.jpg"), runBlocking { repo.photos(11).first() }.map { it.url })
        val track = sent("api/mobile/stations/11/tracks/").single().body.readUtf8()
        assertTrue(track.contains("filename=\"staza.gpx\"") && track.contains("data staza.gpx"))
        assertEquals(3, runBlocking { repo.trackPoints(11).first() }.size)
        val visit = runBlocking { repo.visits(11).first() }.single()
        // A visit that is not yet sent has a negative id, and its date label begins with today's
        // ISO date.
        assertTrue(visit.id < 0 && visit.notes == "kamera zamijenjena" && visit.dateLabel!!.startsWith(LocalDate.now().toString()))
    }
}
