/*
 * Exercises the station list screen with a stored session: loading from the server, project
 * switching, refresh, selection and search, sync pull, map tile style and the full map's markers.
 * Without routes of their own, the tests expect UC-01 and UC-02 of project 1 on start. Rows are
 * found by their "code — name" titles, and tick reaches a row's checkbox as the toggleable node
 * whose parent holds that title. The osmdroid map is a classic View inside the Compose window, so
 * mapViews walks the view tree to reach what semantics can't show, such as the tile source and
 * overlays.
 */
package hr.valvidor.dalcamtrap.field

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import hr.valvidor.dalcamtrap.field.ui.MapStyle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Jobs 2–6, 13, 14: the station list with a saved session, its map and the full map. */
class StationListTest : AppTest() {
    private val uc1 = "UC-01 — Poklon"
    private val uc2 = "UC-02 — Vojak"

    /**
     * If the title appeared in more than one row, onNode would fail on the duplicate match.
     */
    private fun tick(title: String) = compose.onNode(isToggleable() and hasParent(hasText(title))).performClick()
    /**
     * True once no node with the text exists; used as a waitUntil condition for a snackbar or
     * filtered row to disappear.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    /**
     * Depth-first walk from the given view: a MapView is returned without searching inside it, a
     * ViewGroup recurses into each child, and any other view gives an empty list.
     */
    private fun mapViews(v: View = compose.activity.window.decorView): List<MapView> =
        if (v is MapView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { mapViews(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun savedSessionOpensListRefreshedFromServer() {
        waitForText(uc1)
        compose.onNodeWithText(uc2).assertExists()
        screenshot("stations-saved-session.png")
        // Both requests carry the stored token, which shows the saved session is used without a
        // login.
        assertEquals("Token tok", sent("api/mobile/projects/").last().getHeader("Authorization"))
        assertEquals("Token tok", sent("api/mobile/stations/?project_id=1").last().getHeader("Authorization"))
    }

    @Test
    fun projectMenuSwitchesToProject2() {
        waitForText(uc1)
        compose.onNodeWithContentDescription("Projekti").performClick()
        compose.onNodeWithText("Velebit").performClick()
        waitForText("VE-01 — Zavižan")
        screenshot("stations-project-2.png")
        assertTrue(gone(uc1))
        assertEquals(2, runBlocking { repo.session.first() }.projectId)
        assertEquals("Velebit", runBlocking { repo.session.first() }.projectName)
    }

    @Test
    fun refreshShowsChangedServerAnswer() {
        waitForText(uc1)
        // The first refresh message must vanish first, or the waitForText below would pass on the
        // old one.
        compose.waitUntil(15_000) { gone("Lista lokacija osvježena.") }
        route("api/mobile/stations/?project_id=1", STATIONS_1.replace("Vojak", "Vojak novi"))
        compose.onNodeWithText("Seedanje").performClick()
        waitForText("UC-02 — Vojak novi")
        waitForText("Lista lokacija osvježena.")
        screenshot("stations-refreshed.png")
        // Two requests in all: the one made on start and the one made by the Seedanje button.
        assertEquals(2, sent("api/mobile/stations/?project_id=1").size)
    }

    @Test
    fun selectUnselectAndSearch() {
        waitForText(uc1)
        compose.onNodeWithText("Odabrano: 0").assertExists()
        tick(uc1); tick(uc2)
        waitForText("Odabrano: 2")
        tick(uc1)
        waitForText("Odabrano: 1")
        // Ticking both and then unticking UC-01 leaves only id 12 selected in the repository.
        assertEquals(listOf(12), runBlocking { repo.selectedStations(1).first() }.map { it.id })
        // Search matches without regard to case on name and code: "vojak" leaves UC-02, "uc-01"
        // leaves UC-01.
        compose.onNode(hasSetTextAction()).performTextReplacement("vojak")
        compose.waitUntil { gone(uc1) }
        compose.onNodeWithText(uc2).assertExists()
        screenshot("stations-search.png")
        compose.onNode(hasSetTextAction()).performTextReplacement("uc-01")
        compose.waitUntil { gone(uc2) }
        compose.onNodeWithText(uc1).assertExists()
    }

    @Test
    fun syncPullStoresPhotosTrackAndVisits() {
        route("api/mobile/sync/pull/", """{"ok":true,"stations":[{"id":11,"code":"UC-01","name":"Poklon","latitude":45.28,"longitude":14.2,
            "photos":[{"id":501,"caption":"Srna","taken_at":"2026-05-01T10:00:00","url":"/media/p.jpg","original_url":"/media/p0.jpg"}],
            "track":{"id":7,"points":[{"lat":45.28,"lon":14.2},{"lat":45.29,"lon":14.21}]},
            "recent_visits":[{"id":301,"notes":"Baterije","owner":"ana","interval_end":"2026-05-02"}]}]}""")
        waitForText(uc1)
        tick(uc1); tick(uc2)
        waitForText("Odabrano: 2")
        compose.onNodeWithText("Sync").performClick()
        waitForText("Povučeno lokacija: 1")
        screenshot("stations-sync-pull.png")
        // The pull body names project 1, the ticked ids in the order 11 and 12, and recent_visits
        // 3.
        assertEquals("""{"project_id":1,"station_ids":[11,12],"recent_visits":3}""", sent("api/mobile/sync/pull/").single().body.readUtf8())
        runBlocking {
            // The answer holds only station 11, hence "Povučeno lokacija: 1"; its photo keeps the
            // relative urls as sent, and the station becomes "downloaded".
            assertEquals(listOf("Srna|/media/p.jpg|/media/p0.jpg"), repo.photos(11).first().map { "${it.caption}|${it.url}|${it.originalUrl}" })
            assertEquals(listOf(45.28 to 14.2, 45.29 to 14.21), repo.trackPoints(11).first().map { it.lat to it.lon })
            assertEquals(listOf("Baterije|ana|2026-05-02"), repo.visits(11).first().map { "${it.notes}|${it.owner}|${it.dateLabel}" })
            assertEquals("downloaded", repo.station(11).first()?.syncStatus)
        }
    }

    @Test
    fun layerChipsSwitchMapStyleAndTiles() {
        // MapStyle.useSatellite is static state shared by every test in the process, so it is
        // reset before the chips are tried.
        MapStyle.useSatellite = false
        waitForText(uc1)
        compose.onNodeWithText("Satellite").performClick()
        assertTrue(MapStyle.useSatellite)
        // waitUntil is needed because the MapView takes the new tile source only after the chip's
        // change reaches it.
        compose.waitUntil { mapViews().single().tileProvider.tileSource.name() == "EsriWorldImagery" }
        screenshot("stations-satellite.png")
        compose.onNodeWithText("Street").performClick()
        assertFalse(MapStyle.useSatellite)
        compose.waitUntil { mapViews().single().tileProvider.tileSource.name() == "Mapnik" }
    }

    @Test
    fun fullMapMarkerOpensStationDetail() {
        waitForText(uc1)
        tick(uc1)
        waitForText("Odabrano: 1")
        compose.onNodeWithContentDescription("Karta").performClick()
        // The map can exist before its markers are added; with UC-01 the only ticked station,
        // exactly one marker is expected.
        compose.waitUntil { mapViews().singleOrNull()?.overlays?.any { it is Marker } == true }
        screenshot("map-full.png") // draws the map, which lays out the marker's hit box
        val map = mapViews().single()
        val marker = map.overlays.filterIsInstance<Marker>().single()
        assertEquals("UC-01", marker.title)
        // The marker's position is projected to screen pixels, and the tap is an ACTION_UP placed
        // 10 px above that point.
        val p = map.projection.toPixels(marker.position, null)
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y - 10f, 0)
        // onSingleTapConfirmed must run on the UI thread and returns true only if an overlay took
        // the tap, which should then open UC-01's detail.
        compose.runOnUiThread { assertTrue(map.overlayManager.onSingleTapConfirmed(tap, map)) }
        waitForText("Koordinate: 45.280000, 14.200000")
        compose.onNodeWithText("Promijeni lokaciju").assertExists()
    }
}
