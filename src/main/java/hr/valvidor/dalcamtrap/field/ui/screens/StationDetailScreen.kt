/*
 * Shows one station: its code and name, coordinates, last visit and sync status, a map with its
 * track, editable notes, its photos and visits as plain text, and a form for a new visit. Picked
 * images, a picked track file and the visit form are only queued on screen; the single Save button
 * hands the changed notes and everything queued to onSave in one call and then clears the queue.
 * A menu in the body switches to another station of the list. While station is null (its flow has
 * not emitted yet) only a loading indicator is shown.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.SyncStatus
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import hr.valvidor.dalcamtrap.field.ui.StationDetailMap
import hr.valvidor.dalcamtrap.field.ui.cleanVisitNotes
import hr.valvidor.dalcamtrap.field.ui.formatDisplayDate
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used only for the date button's label, so a visit on 3 May 2026 reads "03.05.2026". The date
 * passed to onSave is LocalDate.toString() instead, which is ISO "2026-05-03". Locale.ROOT keeps
 * the digits and pattern the same on every device locale.
 */
private val visitDateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)
/**
 * 24-hour hours and minutes. The same formatter builds both the time button's label and the
 * visitTimeHm value passed to onSave, so the saved time always matches what was shown, for example
 * "14:05".
 */
private val visitTimeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/**
 * All data comes in as parameters; the screen keeps only the edit state (notes text, queued
 * images, queued track, open visit form), keyed on the station id so a different station starts
 * clean. onSave gets notes only when they differ from station.notes, and the visit's date as ISO
 * yyyy-MM-dd and time as HH:mm, or three nulls when no visit form is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationDetailScreen(
    station: StationEntity?,
    stations: List<StationEntity>,
    photos: List<PhotoEntity>,
    trackPoints: List<TrackPointEntity>,
    visits: List<VisitEntity>,
    busy: Boolean,
    onBack: () -> Unit,
    onOpenStation: (Int) -> Unit,
    onSave: (
        notes: String?,
        photoUris: List<Uri>,
        track: Pair<Uri, String>?,
        visitNotes: String?,
        visitDateIso: String?,
        visitTimeHm: String?,
    ) -> Unit,
) {
    // Captured here because the track picker's result callback needs a Context to look up the
    // file's display name.
    val context = LocalContext.current
    // Null until the station flow emits. The keyed remember blocks below run again when this
    // changes from null to an id, or from one id to another.
    val stationId = station?.id
    // Seeded from the station once it is known, and again when another station is shown.
    var notes by remember(stationId) { mutableStateOf(station?.notes.orEmpty()) }
    // Queued image Uris. Switching to another station drops any picks that were not saved.
    var pickedPhotos by remember(stationId) { mutableStateOf<List<Uri>>(emptyList()) }
    // The picked track's Uri paired with its display name. The name is shown on screen and passed
    // to onSave with the Uri.
    var pickedTrack by remember(stationId) { mutableStateOf<Pair<Uri, String>?>(null) }
    // Null while no visit is being entered.
    var pendingVisit by remember(stationId) { mutableStateOf<PendingVisit?>(null) }
    // Not keyed on the station, so this flag and the two dialog flags keep their values when
    // another station is opened.
    var stationMenuOpen by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }

    // Repeated picks add to the queue; the same image picked twice is queued once.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> pickedPhotos = (pickedPhotos + uris).distinct() }
    // The repository decides by the file name's extension (.gpx, .geojson, .json), so any type
    // can be opened here and the display name travels with the Uri.
    val trackPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) pickedTrack = uri to displayName(context, uri) }

    // The top bar shows the station's title once it is known and a generic title until then.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = station?.let { stationListTitle(it) } ?: "Lokacija",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Natrag")
                    }
                },
            )
        },
    ) { padding ->
        if (station == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator()
                Text("Učitavanje…")
            }
            // Ends the content lambda early. Everything below runs only with a non-null station,
            // which is smart-cast so its fields can be read directly.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Station switcher: the menu is anchored to the button in the same Box.
            Box {
                // Opens the station list.
                TextButton(onClick = { stationMenuOpen = true }) {
                    Text("Promijeni lokaciju")
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
                DropdownMenu(
                    expanded = stationMenuOpen,
                    onDismissRequest = { stationMenuOpen = false },
                ) {
                    // Lists every station passed in, including the current one, which is marked
                    // with a check.
                    stations.forEach { other ->
                        val prefix = if (other.id == station.id) "✓ " else ""
                        // Picking the current station only closes the menu; picking another one
                        // asks the caller to open it.
                        DropdownMenuItem(
                            text = { Text(prefix + stationListTitle(other), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            onClick = {
                                stationMenuOpen = false
                                if (other.id != station.id) onOpenStation(other.id)
                            },
                        )
                    }
                }
            }

            Text(stationListTitle(station), style = MaterialTheme.typography.titleMedium)
            val lat = station.latitude
            val lon = station.longitude
            // Locale.US forces a decimal point, and six decimals are printed. For example, 45.28
            // and 14.2 become "45.280000, 14.200000". If either coordinate is null, the text says
            // there are none.
            Text(
                if (lat != null && lon != null) {
                    String.format(Locale.US, "Koordinate: %.6f, %.6f", lat, lon)
                } else {
                    "Koordinate: nema"
                }
            )
            // If formatting the last visit date gives a blank string, a dash is shown.
            Text("Zadnji obilazak: " + formatDisplayDate(station.lastVisitDate).ifBlank { "—" })
            Text("Status: " + syncStatusLabel(station))

            // The fixed 260 dp height gives the map a bounded size inside the scrolling column.
            // clipToBounds keeps its drawing inside that box.
            StationDetailMap(
                station = station,
                trackPoints = trackPoints,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp)
                    .clipToBounds(),
                showLayerToggle = true,
            )

            // Edits only local state. The text reaches onSave only when Save is pressed and it
            // differs from the stored notes.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Napomena") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )

            HorizontalDivider()
            Text("Fotografije", style = MaterialTheme.typography.titleSmall)
            if (photos.isEmpty()) {
                Text("Nema fotografija.")
            }
            // Each photo shows its caption (or a placeholder when blank), a date line only when
            // formatting gives a non-empty string, and its URL.
            photos.forEach { photo ->
                Column {
                    Text(photo.caption.ifBlank { "(bez opisa)" })
                    val taken = formatDisplayDate(photo.takenAt)
                    if (taken.isNotEmpty()) Text(taken, style = MaterialTheme.typography.bodySmall)
                    Text(photo.url, style = MaterialTheme.typography.bodySmall)
                }
            }
            // GetMultipleContents takes a MIME filter, so the picker offers images only. The
            // button is disabled while a save is running.
            OutlinedButton(
                onClick = { photoPicker.launch("image/*") },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Dodaj slike") }
            // Only the count of queued images is shown, not the images themselves.
            if (pickedPhotos.isNotEmpty()) {
                Text("Odabrano slika: ${pickedPhotos.size}")
            }

            HorizontalDivider()
            Text("Track", style = MaterialTheme.typography.titleSmall)
            Text(if (trackPoints.isEmpty()) "Nema tracka." else "Točaka tracka: ${trackPoints.size}")
            OutlinedButton(
                onClick = { trackPicker.launch(arrayOf("*/*")) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Odaberi track") }
            // Shows the display name taken from the pair.
            pickedTrack?.let { Text("Odabran track: ${it.second}") }

            HorizontalDivider()
            Text("Obilasci", style = MaterialTheme.typography.titleSmall)
            if (visits.isEmpty()) {
                Text("Nema obilazaka.")
            }
            // Blank parts of the header are filtered out before joining with " · ". A visit with
            // no owner therefore shows only its date and, if queued, the pending marker.
            visits.forEach { visit ->
                Column {
                    // A negative id is a visit queued on the device and not yet sent.
                    val header = listOf(
                        formatDisplayDate(visit.dateLabel),
                        visit.owner,
                        if (visit.id < 0) "(na čekanju)" else "",
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    // A dash is shown only when all three header parts are blank.
                    Text(header.ifBlank { "—" })
                    val text = cleanVisitNotes(visit.notes)
                    // The notes line appears only when the cleaned text is non-empty.
                    if (text.isNotEmpty()) Text(text, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Copied into a local val so the delegated state can be smart-cast to non-null in the
            // branches below.
            val visit = pendingVisit
            if (visit == null) {
                // A new visit starts at the current date and time with seconds and nanoseconds
                // zeroed. For example, 14:05:37.123 becomes 14:05, so the stored time equals the
                // HH:mm label.
                OutlinedButton(
                    onClick = {
                        pendingVisit = PendingVisit(
                            date = LocalDate.now(),
                            time = LocalTime.now().withSecond(0).withNano(0),
                            notes = "",
                        )
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Novi obilazak") }
            } else {
                Text("Novi obilazak", style = MaterialTheme.typography.titleSmall)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // These buttons only set flags. The dialogs themselves are drawn after the
                    // Scaffold, at the end of this function.
                    OutlinedButton(
                        onClick = { showDatePicker = true },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("Datum: " + visit.date.format(visitDateFormat)) }
                    OutlinedButton(
                        onClick = { showTimePicker = true },
                        enabled = !busy,
                        modifier = Modifier.weight(1f),
                    ) { Text("Vrijeme: " + visit.time.format(visitTimeFormat)) }
                }
                // Each keystroke replaces the pending visit with a copy that has the new notes.
                // Date and time are kept.
                OutlinedTextField(
                    value = visit.notes,
                    onValueChange = { pendingVisit = visit.copy(notes = it) },
                    label = { Text("Napomena obilaska") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
                // Closes the form. A save after this passes null for the visit's notes, date and
                // time.
                TextButton(onClick = { pendingVisit = null }, enabled = !busy) {
                    Text("Ukloni obilazak")
                }
            }

            HorizontalDivider()
            // onSave is called even when nothing changed. In that case it gets null notes, an
            // empty image list, a null track and three nulls. Example: if station.notes is "server
            // note" and the field still holds it, notes is null. Visit notes are trimmed before
            // they are passed.
            Button(
                onClick = {
                    val v = pendingVisit
                    onSave(
                        notes.takeIf { it != station.notes },
                        pickedPhotos,
                        pickedTrack,
                        v?.notes?.trim(),
                        v?.date?.toString(),
                        v?.time?.format(visitTimeFormat),
                    )
                    // The notes text stays: it now is what was saved.
                    pickedPhotos = emptyList()
                    pickedTrack = null
                    pendingVisit = null
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Spremi") }
            // Shown while busy. Every action button above is disabled for that time.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }

    // Read again after the Scaffold. A dialog is shown only while its flag is set and a visit form
    // exists.
    val visit = pendingVisit
    if (showDatePicker && visit != null) {
        // onPick copies the visit captured at this composition and replaces only the date.
        // onDismiss clears the flag.
        VisitDateDialog(visit.date, onDismiss = { showDatePicker = false }, onPick = { pendingVisit = visit.copy(date = it) })
    }
    if (showTimePicker && visit != null) {
        // The same pattern as the date dialog, replacing only the time.
        VisitTimeDialog(visit.time, onDismiss = { showTimePicker = false }, onPick = { pendingVisit = visit.copy(time = it) })
    }
}

private fun syncStatusLabel(station: StationEntity): String {
    // Any syncStatus value other than the three listed falls to the "not synchronized" label.
    val label = when (station.syncStatus) {
        SyncStatus.DIRTY -> "izmijenjeno, čeka slanje"
        SyncStatus.UPLOADED -> "poslano"
        SyncStatus.DOWNLOADED -> "preuzeto"
        else -> "nije sinkronizirano"
    }
    // A station created on the device gets a marker appended to whichever label was chosen.
    return if (station.isLocalNew) "$label (nova lokalna lokacija)" else label
}

// The file's display name from its provider, or the Uri's last path segment when there is none.
private fun displayName(context: Context, uri: Uri): String {
    // Any exception from the query, or a cursor with no rows, ends in a null name. The fallback
    // below is then used.
    val name = runCatching {
        context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
    // A blank name is treated like a missing one. If the Uri also has no last path segment, the
    // result is an empty string.
    return name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment.orEmpty()
}
