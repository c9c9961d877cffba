/*
 * Calls FieldRepository directly on rows written straight into Room, with no project selected so
 * the UI starts no refresh that would overwrite the seeded rows. Helpers build station rows, where
 * a negative id marks a local new station, read outbox kinds and visit labels, and turn failures
 * into their messages, so each rule becomes an equality check. The tests cover outbox
 * reconciliation before the push summary and how refresh and pull merge with unsent notes and
 * selection. They also cover where push stops, how photo uploads are staged or refused, format
 * refusals before anything is sent, and the create, notes and delete rules for local stations.
 */
package hr.valvidor.dalcamtrap.field

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import java.io.ByteArrayInputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Rules the sync jobs rest on, called on the app's own FieldRepository over its Room database. */
class RepositoryRulesTest : AppTest() {
    override val projectId: Int? = null // no project: the UI starts no station refresh of its own
    private val db get() = app.container.db
    /**
     * Gives each inserted outbox row a later createdAt than the one before it, matching the order
     * of insertion.
     */
    private var t = 0L

    /**
     * Builds a station in project 1 with code C<id> and name S<id>; a negative id sets isLocalNew,
     * so st(-1) is a local new station.
     */
    private fun st(id: Int, notes: String = "", sel: Boolean = false, dirty: Boolean = false, status: String = "none", clientId: String = "") =
        StationEntity(id, 1, "C$id", "S$id", notes, 45.0, 14.0, null, selected = sel, dirtyNotes = dirty,
            syncStatus = status, isLocalNew = id < 0, clientId = clientId)
    private suspend fun put(vararg s: StationEntity) = db.stations().upsertAll(s.toList())
    /**
     * Sorted, so assertions ignore queue order.
     */
    private suspend fun kinds() = db.outbox().pending().map { it.kind }.sorted()
    /**
     * Renders each visit as its id and dateLabel, for example -1 2026-05-02T08:30:00, in the order
     * the repository flow returns them.
     */
    private suspend fun visits(id: Int) = repo.visits(id).first().map { "${it.id} ${it.dateLabel}" }
    /**
     * msg reads a Result's failure message; err runs a block that throws and returns the message,
     * or null if the block succeeds.
     */
    private fun msg(r: Result<*>) = r.exceptionOrNull()?.message
    private suspend fun err(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()?.message
    private fun file(name: String) = File(app.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun reconcileDropsOrphanedEntriesMirrorsQueuedVisitsAndSummaryCountsByKind() = runBlocking<Unit> {
        // With an empty database, the summary text is the nothing-to-send message.
        assertEquals("Nema lokalnih izmjena za slanje na server.", repo.pendingPushSummary().description())
        // Stations 11 and 12 are server rows with blank client ids; -1 is local, and its clientId
        // c1 matches one queued new_station entry.
        put(st(11), st(12), st(-1, clientId = "c1"))
        val orphan = file("orphan.jpg")
        // Photo -5 belongs to station 77, which exists nowhere, and the photo outbox entry below
        // points at it.
        db.photos().upsertAll(listOf(PhotoEntity(-5, 77, "", null, "u", "u")))
        // Visit 10 is a server row. Visit -3 is a local row whose date differs from the visit
        // queued on 12.
        db.visits().upsertAll(listOf(VisitEntity(10, 11, "", "2026-04-01"), VisitEntity(-3, 12, "stale", "2026-01-01")))
        // These entries point at existing stations and survive; a missing or blank visit_time does
        // not drop a visit.
        val kept = listOf(
            "new_station" to """{"client_id":"c1"}""",
            "station_notes" to """{"id":11,"notes":"a"}""",
            "station_notes" to """{"id":12,"notes":"b"}""",
            "visit" to """{"trap_station_id":11,"visit_date":"2026-05-02","visit_time":"08:30"}""",
            "visit" to """{"trap_station_id":11,"visit_date":"2026-05-03"}""",
            "visit" to """{"trap_station_id":12,"visit_date":"2026-05-04","visit_time":""}""",
        )
        // These entries are removed by reconciliation: unknown or missing client ids, notes for an
        // absent id or a local id, and a visit and a photo for the unknown station 77.
        val dropped = listOf(
            "new_station" to """{"client_id":"gone"}""",
            "new_station" to """{"name":"no client id"}""", // stations 11 and 12 have a blank clientId
            "station_notes" to """{"id":99}""",
            "station_notes" to """{"id":-1}""", // stored, but not a server id
            "visit" to """{"trap_station_id":77,"visit_date":"2026-05-05"}""",
            "photo" to """{"station_id":77,"local_photo_id":-5,"file_path":"${orphan.path}"}""",
        )
        (kept + dropped).forEach { (kind, json) -> db.outbox().insert(OutboxEntity(kind = kind, payloadJson = json, createdAt = ++t)) }

        // Building the summary is what runs the reconciliation, so every check below relies on
        // this one call.
        val summary = repo.pendingPushSummary()
        // The surviving entries keep their order, and every dropped entry is deleted.
        assertEquals(kept.map { it.second }, db.outbox().pending().map { it.payloadJson })
        // Dropping the photo entry also deletes its file and its photo row.
        assertFalse(orphan.exists())
        assertTrue(repo.photos(77).first().isEmpty())
        // Mirrored visits take ids below the lowest remaining one (10 -> -1), the stale -3 is rebuilt.
        assertEquals(listOf("-2 2026-05-03", "-1 2026-05-02T08:30:00", "10 2026-04-01"), visits(11))
        // Visit -3 now carries the queued date 2026-05-04 instead of 2026-01-01; a blank
        // visit_time leaves the label as the bare date, just as a missing time does for -2.
        assertEquals(listOf("-3 2026-05-04"), visits(12))
        assertTrue(visits(77).isEmpty())
        // The counts after reconciliation are one new station, two notes edits and three visits.
        // No photo line appears, because no photo entry remains.
        assertEquals(
            "Sync UP će poslati lokalne izmjene na server:\n• Nove lokacije: 1\n• Ažurirane napomene lokacija: 2\n" +
                "• Novi obilasci: 3\n\nNastaviti?",
            summary.description(),
        )
    }

    @Test
    fun refreshAndPullKeepDirtyNotesAndSelection() = runBlocking<Unit> {
        val pull = "api/mobile/sync/pull/"
        put(st(-1, sel = true, clientId = "c1"))
        // Only the local station is selected, so pull refuses before any request is made.
        assertEquals("Odaberi barem jednu server lokaciju za sync.", msg(repo.syncPullSelected(1)))
        assertTrue(sent(pull).isEmpty())
        // Station 11 has unsent local notes and is selected; station 12 is a clean uploaded
        // station.
        put(st(11, "moja", sel = true, dirty = true, status = "uploaded"), st(12, "stara", status = "uploaded"))
        suspend fun s(id: Int) = db.stations().get(id)!!.run { listOf(notes, selected, dirtyNotes, syncStatus) }

        // Refresh keeps 11's local notes, selection and dirty flag and sets its status to dirty,
        // while 12's notes and selection are replaced, here by empty values.
        repo.refreshStationList(1).getOrThrow()
        assertEquals(listOf("moja", true, true, "dirty"), s(11))
        assertEquals(listOf("", false, false, "uploaded"), s(12))
        assertNotNull(db.stations().get(-1)) // absent from the server list, kept

        repo.setStationSelected(12, true)
        // Seeds a server visit 5 and a local visit -7 on station 11 before the pull.
        db.visits().upsertAll(listOf(VisitEntity(5, 11, "", "2026-01-01"), VisitEntity(-7, 11, "", "2026-05-09")))
        route(pull, """{"ok":true,"stations":[
            {"id":11,"code":"UC-01","notes":"server","recent_visits":[{"id":6,"uploaded_at":"2026-05-05"}]},
            {"id":12,"code":"UC-02","notes":"s12"}]}""")
        // The result is the number of stations pulled, here both selected ones.
        assertEquals(2, repo.syncPullSelected(1).getOrThrow())
        assertTrue(sent(pull).single().body.readUtf8().contains(""""station_ids":[11,12]"""))
        // Pull does not overwrite the dirty notes on 11 with the server text.
        assertEquals(listOf("moja", true, true, "dirty"), s(11))
        // Station 12 takes the server notes, keeps its selection and becomes downloaded.
        assertEquals(listOf("s12", true, false, "downloaded"), s(12))
        // Server visit 5 is replaced by the pulled recent visit 6, whose label comes from
        // uploaded_at, while the local visit -7 stays.
        assertEquals(listOf("-7 2026-05-09", "6 2026-05-05"), visits(11))
    }

    @Test
    fun pushStopsOnServerErrorsAndOnVisitsOrPhotosWithoutServerStation() = runBlocking<Unit> {
        // Creating a station with a date queues both a new_station entry and a visit.
        val local = repo.createLocalStation(1, "Nova", 45.0, 14.0, LocalDate.of(2026, 5, 2), "08:30", null)
        val push = "api/mobile/sync/push/"
        route(push, """{"ok":false,"errors":["Kod zauzet.","Drugi."]}""")
        // The server's error list is joined with newlines, and nothing leaves the outbox.
        assertEquals("Kod zauzet.\nDrugi.", msg(repo.syncPush(1)))
        assertEquals(listOf("new_station", "visit"), kinds())

        route(push, """{"ok":true}""") // accepted, but no station created
        // An ok response without created_stations leaves the local station without a server id, so
        // push stops before sending its visit.
        assertEquals("Neki obilasci još nemaju server lokaciju — Sync UP nove lokacije nije uspio.", msg(repo.syncPush(1)))
        assertEquals(2, sent(push).size) // the visit was never sent
        assertEquals(listOf("new_station", "visit"), kinds())

        // The visit is removed so that the next push reaches the photo check.
        db.outbox().pendingByKind("visit").forEach { db.outbox().delete(it.id) }
        repo.uploadPhoto(local.id, 1, Uri.fromFile(file("a.jpg"))).getOrThrow()
        assertEquals("Slika čeka lokaciju na serveru — Sync UP lokacije nije uspio.", msg(repo.syncPush(1)))
        assertEquals(listOf("new_station", "photo"), kinds())
        // No photo upload is attempted under the negative id.
        assertTrue(sent("api/mobile/stations/-1").isEmpty())
    }

    @Test
    fun photoUploadStagesOnNetworkFailureRejectsOther4xxAndStoresAbsoluteUrls() = runBlocking<Unit> {
        put(st(11))
        val uri = Uri.fromFile(file("pic.jpg"))
        val path = "api/mobile/stations/11/photos/"
        // For 503, 408 and 429 the upload still succeeds, because the photo is staged locally for
        // a later push.
        for (code in listOf(503, 408, 429)) {
            route(path, """{"ok":false}""", code)
            assertTrue("$code", repo.uploadPhoto(11, 1, uri).isSuccess)
        }
        app.container.sessionStore.saveLogin("http://127.0.0.1:1", "ranger", token) // nothing listens there
        // An unreachable server also leads to staging rather than failure.
        assertTrue(repo.uploadPhoto(11, 1, uri).isSuccess)
        app.container.sessionStore.saveLogin(url(), "ranger", token)
        assertEquals(4, sent(path).size) // OkHttp itself repeats a 408 once
        val staged = repo.photos(11).first()
        // Each of the four staged photos has a negative id and a file: URL pointing at its local
        // copy.
        assertTrue(staged.size == 4 && staged.all { it.id < 0 && it.url.startsWith("file:") })
        assertEquals(4, db.outbox().pendingByKind("photo").size)
        // Staging a photo marks the server station dirty.
        assertEquals("dirty", db.stations().get(11)!!.syncStatus)

        // Other client errors fail. The message comes from the JSON error text, otherwise from a
        // plain-text body, otherwise HTTP followed by the status code when the body is empty.
        route(path, """{"ok":false,"error":"Prevelika slika."}""", 400)
        assertEquals("Prevelika slika.", msg(repo.uploadPhoto(11, 1, uri)))
        route(path, "Too large", 413)
        assertEquals("Too large", msg(repo.uploadPhoto(11, 1, uri)))
        route(path, "", 404)
        assertEquals("HTTP 404", msg(repo.uploadPhoto(11, 1, uri)))
        // None of the refused uploads was staged.
        assertEquals(4, db.outbox().pendingByKind("photo").size)

        // An absolute original_url is kept as it is, while the relative url gets the base URL in
        // front.
        route(path, """{"ok":true,"photo":{"id":501,"url":"/media/a.jpg","original_url":"https://cdn.example/a.jpg"}}""")
        repo.uploadPhoto(11, 1, uri).getOrThrow()
        // Paths without a leading slash get one when the base URL is added, so media/b.jpg becomes
        // the base URL followed by /media/b.jpg.
        route(path, """{"ok":true,"photo":{"id":502,"url":"media/b.jpg","original_url":"media/b-full.jpg"}}""")
        repo.uploadPhoto(11, 1, uri).getOrThrow()
        val urls = repo.photos(11).first().associate { it.id to "${it.url} ${it.originalUrl}" }
        assertEquals("${url()}/media/a.jpg https://cdn.example/a.jpg", urls[501])
        assertEquals("${url()}/media/b.jpg ${url()}/media/b-full.jpg", urls[502])
    }

    @Test
    fun heicPhotosAndUnknownTrackFormatsAreRefusedBeforeSending() = runBlocking<Unit> {
        put(st(11))
        // Every URI under test.media reports the type image/heic; the stream suppliers below
        // provide the content.
        ShadowContentResolver.registerProviderInternal("test.media", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/heic"
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val heic = Uri.parse("content://test.media/p/1")
        val track = Uri.parse("content://test.media/t/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(heic) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(track) { ByteArrayInputStream("<gpx/>".toByteArray()) }
        val refusal = "HEIC nije podržan — spremi/slikaj kao JPEG ili odaberi JPG/PNG."
        assertEquals(refusal, msg(repo.uploadPhoto(11, 1, heic)))
        assertEquals(refusal, msg(repo.uploadPhoto(-4, 1, heic))) // the staging path, for a station the server lacks
        // Neither refusal queued an entry or staged a photo.
        assertTrue(db.outbox().pending().isEmpty() && repo.photos(-4).first().isEmpty())

        // The file name's extension decides: .kml is refused before any request, while Trasa.GPX
        // is accepted regardless of case and sent as application/gpx+xml.
        assertEquals("Podržani formati: .gpx, .geojson, .json", msg(repo.uploadTrackFile(11, 1, track, "trasa.kml")))
        assertTrue(sent("api/mobile/stations/").isEmpty())
        route("api/mobile/stations/11/tracks/", """{"ok":true,"track":{"id":7,"points":[{"lat":45.1,"lon":14.1}]}}""")
        repo.uploadTrackFile(11, 1, track, "Trasa.GPX").getOrThrow()
        assertTrue(sent("api/mobile/stations/11/tracks/").single().body.readUtf8().contains("application/gpx+xml"))
    }

    @Test
    fun createValidatesInputNotesPatchQueuedStationAndDeleteRefusesServerStations() = runBlocking<Unit> {
        put(st(11))
        suspend fun create(name: String, lat: Double, lon: Double) =
            repo.createLocalStation(1, name, lat, lon, LocalDate.of(2026, 5, 2), "07:15", 3)
        // The name is trimmed before the blank check, so a name of only spaces fails.
        assertEquals("Ime lokacije je obavezno.", err { create("  ", 45.0, 14.0) })
        // A latitude past ±90 or a longitude past ±180 is refused even by 0.01, and nothing is
        // queued.
        assertEquals("GPS je izvan raspona.", err { create("A", 90.01, 14.0) })
        assertEquals("GPS je izvan raspona.", err { create("A", 45.0, -180.01) })
        assertTrue(db.outbox().pending().isEmpty())
        val local = create("  Vrh  ", 90.0, -180.0) // the range ends are allowed
        // The first local station gets id -1, and its name is stored trimmed.
        assertEquals(listOf(-1, "Vrh"), listOf(local.id, db.stations().get(-1)?.name))

        // Notes on a station still queued for creation go into its new_station payload.
        repo.saveStationNotes(-1, "Pazi medvjed")
        val queued = db.outbox().pendingByKind("new_station").single().payloadJson
        assertTrue(queued, queued.contains(""""client_id":"${local.clientId}"""") && queued.contains(""""notes":"Pazi medvjed""""))
        assertEquals(listOf("new_station", "visit"), kinds()) // no separate station_notes entry

        // Server station 11 cannot be deleted this way and stays in the database.
        assertEquals("Samo lokalne nove lokacije se mogu obrisati ovako.", err { repo.deleteLocalStation(11) })
        assertNotNull(db.stations().get(11))
        repo.deleteLocalStation(-1)
        // Deleting -1 removes its queued outbox entries together with the station row.
        assertTrue(db.outbox().pending().isEmpty() && db.stations().get(-1) == null)
    }
}
