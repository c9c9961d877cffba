/*
 * Drives the Push button against a logged-in app with stubbed sync endpoints and checks both
 * choices in the confirmation dialog. pendingWork seeds one change of each kind through the
 * repository, so the dialog summary has known counts. The send path checks three things. The local
 * station's client id goes out. The server id returned for that station replaces its negative id
 * on its visit and photo. The outbox is empty afterwards. The discard path checks that only the
 * notes edit survives.
 */
package hr.valvidor.dalcamtrap.field

import android.net.Uri
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 7 and 8: push local changes after the confirmation dialog, or discard the new local data there. */
class PushTest : AppTest() {
    private val outbox get() = app.container.db.outbox()

    /** A new local station with a staged photo, a notes edit on 11 and a visit queued on 12. */
    private fun pendingWork() = runBlocking {
        val photo = File(app.filesDir, "trap.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2)) }
        // Creating the station with a date also queues a visit, which together with the visit on
        // 12 makes the two new visits in the summary.
        repo.createLocalStation(1, "Lokva", 45.0, 14.0, LocalDate.of(2026, 5, 2), "09:15", null).also {
            repo.uploadPhoto(it.id, 1, Uri.fromFile(photo)).getOrThrow()
            repo.saveStationNotes(11, "nova napomena")
            repo.queueVisit(12, "baterije", LocalDate.of(2026, 5, 3), "10:00")
        }
    }

    private fun openConfirm() {
        compose.onNodeWithText("Push").performClick()
        waitForText("Potvrda push non-sync procesa")
    }

    @Test
    fun pushSendsEverythingUnderServerIdsAfterConfirmation() {
        waitForText("Lista lokacija osvježena.")
        val local = pendingWork()
        // The push response maps the local client id to server id 77 and code UC-77. The photo
        // route is registered under 77 because the staged photo is sent under the station's server
        // id.
        route("api/mobile/sync/push/", """{"ok":true,"created_stations":[{"id":77,"client_id":"${local.clientId}","code":"UC-77"}]}""")
        route("api/mobile/stations/77/photos/", """{"ok":true,"photo":{"id":501,"url":"/media/p501.jpg","original_url":"/media/o501.jpg"}}""")
        openConfirm()
        // The summary counts one new station, one notes edit, two visits (the one from creation
        // and the one on 12) and one photo.
        waitForText("• Nove lokacije: 1\n• Ažurirane napomene lokacija: 1\n• Novi obilasci: 2\n• Slike: 1")
        compose.onAllNodes(isRoot())[1].screenshot("push-confirm.png")
        compose.onNodeWithText("OVERWRITE API DATA!").performClick()
        waitForText("Poslano: lokacije 2 obilasci 2 slike 1.")
        // Three push requests are expected in this order: new stations, then notes, then visits.
        // Destructuring throws if fewer were sent.
        val (created, notes, visits) = sent("api/mobile/sync/push/").map { JSONObject(it.body.readUtf8()) }
        assertEquals(local.clientId, created.getJSONArray("stations").getJSONObject(0).getString("client_id"))
        assertEquals("""[{"id":11,"notes":"nova napomena"}]""", notes.getJSONArray("stations").toString())
        val v = visits.getJSONArray("visits").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The local station's visit goes out under server id 77, not under its negative id.
        assertEquals(setOf(77 to "2026-05-02", 12 to "2026-05-03"), v.map { it.getInt("trap_station_id") to it.getString("visit_date") }.toSet())
        assertEquals(1, sent("api/mobile/stations/77/photos/").size)
        val stations = runBlocking { repo.stations(1).first() }
        assertEquals(listOf(11, 12, 77), stations.map { it.id }.sorted())
        assertEquals("UC-77" to "uploaded", stations.single { it.id == 77 }.let { it.code to it.syncStatus })
        // The relative /media path from the response is stored with the server base URL in front.
        assertEquals(url() + "/media/p501.jpg", runBlocking { repo.photos(77).first() }.single().url)
        assertTrue(runBlocking { outbox.pending() }.isEmpty())
        screenshot("push-done.png")
        // Once the station has a server id, a notes edit queues a plain station_notes entry
        // instead of patching a new_station payload.
        runBlocking { repo.saveStationNotes(77, "kasnija napomena") }
        assertEquals(listOf("station_notes"), runBlocking { outbox.pending() }.map { it.kind })
    }

    @Test
    fun pushWithNothingPendingOnlySaysSo() {
        waitForText("Lista lokacija osvježena.")
        compose.onNodeWithText("Push").performClick()
        waitForText("Nema lokalnih izmjena za slanje na server.")
        // With nothing pending, the confirmation dialog never appears.
        compose.onNodeWithText("Potvrda push non-sync procesa").assertDoesNotExist()
        assertTrue(sent("api/mobile/sync/push/").isEmpty())
    }

    @Test
    fun discardDropsNewLocalDataButKeepsNotes() {
        waitForText("Lista lokacija osvježena.")
        val local = pendingWork()
        openConfirm()
        // This button takes the discard path: afterwards the local data is gone and no push
        // request has been sent.
        compose.onNodeWithText("ODAŠILJI NOVE PODATKE/LOKACIJE").performClick()
        waitForText("Lokalni novi podaci obrisani")
        compose.onNodeWithText("Potvrda push non-sync procesa").assertDoesNotExist()
        screenshot("push-discarded.png")
        assertEquals(listOf(11, 12), runBlocking { repo.stations(1).first() }.map { it.id }.sorted())
        assertEquals(listOf("station_notes"), runBlocking { outbox.pending() }.map { it.kind })
        // The visit queued on 12 and the local station's staged photo are both gone.
        assertTrue(runBlocking { repo.visits(12).first() + repo.photos(local.id).first() }.isEmpty())
        assertFalse(File(app.filesDir, "pending_photos").listFiles().orEmpty().any())
        // The notes edit on 11 stays, both in the station row and as the one remaining outbox
        // entry.
        assertEquals("nova napomena", runBlocking { repo.station(11).first() }!!.notes)
        assertTrue(sent("api/mobile/sync/push/").isEmpty())
    }
}
