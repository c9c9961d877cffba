/*
 * Drives the new-location form and the delete action through the Compose UI of a logged-in app,
 * then checks what the repository and the Room outbox hold. Each test first waits for the
 * station-list refresh message. Text fields are addressed by their position among editable nodes,
 * so the form's order of name, latitude and longitude is assumed throughout. A successful save
 * must queue a new_station entry followed by a visit carrying the picked date and time. The
 * validation test ends with an empty outbox, which shows that refused saves and GPS or map fills
 * queue nothing. Deletion must remove the station's outbox entries, photo rows and files under
 * pending_photos.
 */
package hr.valvidor.dalcamtrap.field

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 9 and 10: create a local station in "Nova lokacija" (and its checks), delete a local station. */
class LocalStationTest : AppTest() {
    /**
     * Read through a getter, so the DAO is fetched from the app container only when a test uses
     * it, not when the test object is built.
     */
    private val outbox get() = app.container.db.outbox()
    /**
     * Index i counts every node with a set-text action in composition order, so 0, 1 and 2 are the
     * name, latitude and longitude fields here; a new text field placed before them shifts every
     * index.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Uses the day-month-year layout the form shows, so 2026-05-10 becomes 10.05.2026.
     */
    private fun dmy(d: LocalDate) = d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    /** The form's date or time button, whatever the clock said when the form opened. */
    private fun button(pattern: String) = compose.onNode(SemanticsMatcher(pattern) { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex(pattern).matches(it.text) } })
    /**
     * Reads a field's current editable text from semantics, which is how the GPS and map fills are
     * checked without typing anything.
     */
    private fun text(i: Int) = field(i).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun openForm() {
        // The refresh message marks the end of the start-up list load, so the tap that follows
        // does not run while the list is still loading.
        waitForText("Lista lokacija osvježena.")
        compose.onNodeWithText("Nova lokacija").performClick()
    }

    @Test
    fun createsLocalStationWithPickedVisitDateAndTime() {
        openForm()
        field(0).performTextInput("Izvor")
        // The comma decimal is deliberate: 45,123 must be stored as 45.123, while longitude uses a
        // dot, so both separators are exercised.
        field(1).performTextInput("45,123")
        field(2).performTextInput("14.5")
        compose.onNodeWithText("1 markiralište").performClick()
        compose.onNodeWithText("3 put").performClick()
        val today = LocalDate.now()
        // Picks day 10 of the current month, or day 11 when today is the 10th, so the picked date
        // always differs from the form's default of today; on 2026-05-10 this gives 2026-05-11.
        val picked = today.withDayOfMonth(if (today.dayOfMonth == 10) 11 else 10)
        button("\\d\\d\\.\\d\\d\\.\\d{4}").performClick()
        // The day cell is matched as a substring in the MMMM d, yyyy layout with Locale.US, for
        // example May 10, 2026, so the match does not depend on the JVM's default locale.
        compose.onNode(hasText(picked.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)).performClick()
        compose.onNodeWithText("U redu").performClick()
        button("\\d\\d:\\d\\d").performClick()
        // The dial's hours are reached by content descriptions such as 14 hours; switching to
        // minutes goes through the Select minutes node before 30 minutes can be tapped.
        compose.onNodeWithContentDescription("14 hours").performClick()
        compose.onNode(hasContentDescription("Select minutes", substring = true)).performClick()
        compose.onNodeWithContentDescription("30 minutes").performClick()
        compose.onNodeWithText("U redu").performClick()
        // Checks that the earlier 3 put choice survives the date and time dialogs.
        compose.onNodeWithText("3 put").assertExists()
        compose.onNodeWithText("14:30").assertExists()
        screenshot("new-location-form.png")
        compose.onNodeWithText(dmy(picked)).assertExists()
        compose.onNodeWithText("Spremi").performClick()
        waitForText("Nova lokacija spremljena na mobitel.")
        waitForText("Izvor")
        screenshot("new-location-in-list.png")
        // Calling single on isLocalNew fails if the save produced zero local stations or more than
        // one.
        val station = runBlocking { repo.stations(1).first() }.single { it.isLocalNew }
        // Local stations take negative ids, which keeps them apart from server ids.
        assertTrue(station.id < 0)
        assertEquals(listOf("Izvor", 45.123, 14.5, picked.toString()), listOf(station.name, station.latitude, station.longitude, station.lastVisitDate))
        val entries = runBlocking { outbox.pending() }
        // The order is asserted, so the new_station entry must be queued before the visit that
        // belongs to it.
        assertEquals(listOf("new_station", "visit"), entries.map { it.kind })
        val visit = JSONObject(entries[1].payloadJson)
        // The visit payload points at the negative local id; the push test shows this being
        // replaced by the server id when the visit is sent.
        assertEquals(listOf(station.id, picked.toString(), "14:30"), listOf(visit.getInt("trap_station_id"), visit.getString("visit_date"), visit.getString("visit_time")))
        // The visit history joins date and time into an ISO local date-time with seconds, for
        // example 2026-05-10T14:30:00.
        assertEquals("${picked}T14:30:00", runBlocking { repo.visits(station.id).first() }.single().dateLabel)
    }

    @Test
    fun dateDialogConfirmedUnchangedKeepsTheDateEastOfUtc() {
        // Saved so the finally block can restore the JVM's default zone for later tests.
        val zone = TimeZone.getDefault()
        // Zagreb is ahead of UTC; confirming the picker without a change must still show today's
        // date there, not a shifted one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zagreb"))
        try {
            openForm()
            val today = dmy(LocalDate.now())
            // Today's date is also the date button's text, because the form opens on the current
            // date.
            compose.onNodeWithText(today).performClick()
            compose.onNodeWithText("U redu").performClick()
            compose.onNodeWithText(today).assertExists()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun formRefusesMissingOrOutOfRangeValuesAndFillsFromGpsAndMap() {
        openForm()
        val save = compose.onNodeWithText("Spremi")
        // Checks run in order: name first, then both coordinates, then their range. Each message
        // appears once the field before it is filled.
        save.performClick()
        compose.onNodeWithText("Unesi ime lokacije.").assertExists()
        field(0).performTextInput("Izvor")
        save.performClick()
        compose.onNodeWithText("Unesi širinu i duljinu.").assertExists()
        // A latitude of 91 is just past the 90-degree bound, so only the range check can fail.
        field(1).performTextInput("91")
        field(2).performTextInput("14")
        save.performClick()
        compose.onNodeWithText("GPS je izvan raspona.").assertExists()
        screenshot("new-location-out-of-range.png")
        // Permission is granted, but no fix exists yet, so the first GPS tap reports that no
        // location is available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.onNodeWithText("GPS").performClick()
        compose.onNodeWithText("GPS lokacija nije dostupna.").assertExists()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 45.2; longitude = 14.3; time = 1 }
        // The shadow LocationManager returns this fix as the last known GPS location, so the
        // second tap fills the fields.
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        compose.onNodeWithText("GPS").performClick()
        // Coordinates are filled with six decimals, so 45.2 becomes 45.200000, and the earlier
        // error message disappears.
        assertEquals(listOf("45.200000", "14.300000"), listOf(text(1), text(2)))
        compose.onNodeWithText("GPS lokacija nije dostupna.").assertDoesNotExist()
        compose.onNodeWithText("Karta").performClick()
        // Root index 1 is the map dialog. The tap lands right of the middle and above it, and the
        // assertion below expects this to give a latitude and a longitude larger than the GPS
        // values of 45.2 and 14.3.
        compose.onAllNodes(isRoot())[1].performTouchInput { click(Offset(width * 0.8f, height * 0.3f)) }
        // Advances the main looper by 600 ms so that map work started by the tap runs before the
        // dialog is confirmed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        compose.onNodeWithText("U redu").performClick()
        assertTrue(text(1).toDouble() > 45.2 && text(2).toDouble() > 14.3)
        assertTrue(runBlocking { outbox.pending() }.isEmpty())
    }

    @Test
    fun deletesLocalStationWithItsOutboxEntries() {
        waitForText("Lista lokacija osvježena.")
        // The staged photo adds one outbox entry and creating the station adds the other two,
        // which gives the three pending entries asserted below.
        val photo = File(app.cacheDir, "trap.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val local = runBlocking {
            repo.createLocalStation(1, "Lokva", 45.0, 14.0, null, null, null).also { repo.uploadPhoto(it.id, 1, Uri.fromFile(photo)).getOrThrow() }
        }
        assertEquals(3, runBlocking { outbox.pending() }.size)
        waitForText("Lokva")
        compose.onNodeWithContentDescription("Obriši lokaciju s telefona").performClick()
        compose.onNodeWithText("Obriši lokaciju?").assertExists()
        compose.onAllNodes(isRoot())[1].screenshot("delete-local-dialog.png")
        compose.onNodeWithText("Obriši").performClick()
        waitForText("Lokalna lokacija obrisana.")
        compose.onNodeWithText("Lokva").assertDoesNotExist()
        assertTrue(runBlocking { outbox.pending() }.isEmpty())
        // Only the server stations 11 and 12 remain in project 1.
        assertEquals(listOf(11, 12), runBlocking { repo.stations(1).first() }.map { it.id }.sorted())
        assertTrue(runBlocking { repo.photos(local.id).first() }.isEmpty())
        // Staged photo files live under filesDir/pending_photos and must be deleted together with
        // their rows.
        assertFalse(File(app.filesDir, "pending_photos").listFiles().orEmpty().any())
    }
}
