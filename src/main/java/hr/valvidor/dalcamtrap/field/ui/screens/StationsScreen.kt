/*
 * Renders the station list for a chosen project: a top bar with a project picker and sync actions,
 * a map of the selected stations, a search field, and a sorted, filterable list of station rows.
 * StationsScreen keeps only UI state: whether the menu is open, the search text, the station
 * awaiting delete confirmation and whether the new-location form is shown. All data and actions
 * come in as parameters and go back out through callbacks. Each row combines StationMapShape for
 * colour and active state, StatusDot for sync status and stationListTitle for its label, which
 * stationMatchesQuery also searches.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import hr.valvidor.dalcamtrap.field.data.api.ProjectDto
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.ui.StationsOverviewMap

/**
 * Fill colours for StatusDot keyed by sync status, the dot outline colour, and the map colour used
 * whenever a station's hex string cannot be parsed.
 */
private val StatusWhite = Color(0xFFFFFFFF)
private val StatusOrange = Color(0xFFF18F01)
private val StatusRed = Color(0xFFD62828)
private val StatusGreen = Color(0xFF2A9D8F)
private val StatusBorder = Color(0xFF6B7280)
private val DefaultMapColor = Color(0xFF0B6E4F)

@Composable
private fun StatusDot(
    syncStatus: String,
) {
    // Maps the sync status string to a fill colour; any other value, including an empty string,
    // gets white.
    val fillColor =
        when (syncStatus) {
            "dirty" -> StatusRed
            "uploaded" -> StatusGreen
            "downloaded" -> StatusOrange
            else -> StatusWhite
        }
    // A 12dp circle with a 1dp grey outline, padded 2dp on the right to separate it from the
    // checkbox that follows in the row.
    Box(
        modifier =
            Modifier
                .padding(end = 2.dp)
                .size(12.dp)
                .border(1.dp, StatusBorder, CircleShape)
                .background(fillColor, CircleShape),
    )
}

// Active stations are drawn as a filled circle, inactive ones as a triangle.
@Composable
private fun StationMapShape(
    colorHex: String,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    // Parsing is cached per colorHex, so recomposing a row does not parse the same string again.
    val fill =
        remember(colorHex) { parseStationMapColor(colorHex) }
    Canvas(
        modifier =
            modifier
                .size(14.dp),
    ) {
        // The stroke is a tenth of the smaller side, so the outline scales with the canvas; at the
        // fixed 14dp size it is 1.4dp.
        val stroke =
            Stroke(width = size.minDimension / 10f)
        if (active) {
            // The radius is pulled in by a full stroke width, and a stroke straddles its path, so
            // the ring's outer edge stays half a stroke inside the canvas. For example, a 14-unit
            // canvas gives stroke 1.4, radius 5.6 and outer edge 6.3, which is within the 7-unit
            // half size.
            val radius = (size.minDimension / 2f) - stroke.width
            drawCircle(
                color = fill,
                radius = radius,
            )
            // Drawn after the fill so the white ring sits on top of it.
            drawCircle(
                color = Color.White,
                radius = radius,
                style = stroke,
            )
        } else {
            // Every vertex is inset by one stroke width, which keeps the triangle's outline inside
            // the canvas.
            val pad = stroke.width
            val path =
                Path().apply {
                    // The path runs from the apex at top centre to bottom right, then bottom left;
                    // close() adds the third edge back to the apex.
                    moveTo(x = size.width / 2f, y = pad)
                    lineTo(x = size.width - pad, y = size.height - pad)
                    lineTo(x = pad, y = size.height - pad)
                    close()
                }
            // The fill is drawn first and the white outline second, as for the circle.
            drawPath(path = path, color = fill)
            drawPath(path = path, color = Color.White, style = stroke)
        }
    }
}

// Parses "#RRGGBB" or "RRGGBB"; anything else falls back to DefaultMapColor.
private fun parseStationMapColor(raw: String?): Color {
    // A null or blank input yields the default colour instead of an error.
    val trimmed = raw.orEmpty().trim()
    if (trimmed.isEmpty()) {
        return DefaultMapColor
    }
    // Only one leading '#' is removed. The rest must be exactly six characters, so short forms
    // like '#abc' and eight-digit forms with alpha both fall back.
    val hex = if (trimmed.startsWith("#")) trimmed.substring(1) else trimmed
    if (hex.length != 6) {
        return DefaultMapColor
    }
    // toInt(16) throws on non-hex characters, and runCatching turns that into the fallback. OR-ing
    // with 0xFF000000 forces full opacity: '#123456' gives 0x123456, which becomes 0xFF123456.
    return runCatching {
        Color(hex.toInt(16) or 0xFF000000.toInt())
    }.getOrElse { DefaultMapColor }
}

private fun stationMatchesQuery(
    station: StationEntity,
    query: String,
): Boolean {
    // The search is a case-insensitive substring match over the code, the name and the composed
    // title, so a query spanning the separator, such as 'l01 — po', still matches. The caller
    // trims the query and skips this function when the query is empty.
    val q = query.lowercase()
    return station.code.lowercase().contains(q) ||
        station.name.lowercase().contains(q) ||
        stationListTitle(station).lowercase().contains(q)
}

/**
 * The title is 'CODE — Name' only when the name adds information; a blank name, or one equal to
 * the code ignoring case, gives just the code. For example, code 'L01' with name 'l01' yields
 * 'L01', and with name 'Potok' yields 'L01 — Potok'.
 */
internal fun stationListTitle(station: StationEntity): String =
    if (station.name.isNotBlank() && !station.name.equals(station.code, ignoreCase = true)) {
        "${station.code} — ${station.name}"
    } else {
        station.code
    }

/**
 * The screen takes all data from its parameters, and busy disables the data actions.
 * onCreateLocalStation receives the form values plus an onDone callback, which the caller must
 * invoke with the outcome so the form can close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationsScreen(
    projectName: String,
    projects: List<ProjectDto>,
    selectedProjectId: Int?,
    stations: List<StationEntity>,
    pendingCount: Int,
    busy: Boolean,
    onSelectProject: (ProjectDto) -> Unit,
    onToggle: (StationEntity, Boolean) -> Unit,
    onOpenStation: (StationEntity) -> Unit,
    onRefreshList: () -> Unit,
    onSyncPull: () -> Unit,
    onSyncPushRequest: () -> Unit,
    syncPushConfirmText: String?,
    onConfirmSyncPush: () -> Unit,
    onCancelSyncPush: () -> Unit,
    onResetPendingNewData: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenMap: () -> Unit,
    onCreateLocalStation: (
        name: String,
        lat: Double,
        lon: Double,
        visitDateIso: String,
        visitTimeHm: String,
        microlocationCode: Int,
        onDone: (Boolean) -> Unit,
    ) -> Unit,
    onDeleteLocalStation: (StationEntity) -> Unit,
) {
    // This state is held with remember, not rememberSaveable, so it survives recomposition but
    // resets when the composable is recreated.
    var projectMenuOpen by remember { mutableStateOf(false) }
    var showNewLocation by remember { mutableStateOf(false) }
    // Non-null while the delete confirmation dialog is open; it holds the row whose delete button
    // was tapped.
    var pendingDelete by remember { mutableStateOf<StationEntity?>(null) }
    var searchQuery by remember { mutableStateOf("") }
    // Recomputed only when the stations list changes. It feeds both the map and the 'Odabrano'
    // count, regardless of the search text.
    val selectedStations = remember(stations) { stations.filter { it.selected } }
    // This is a sorted copy for the list. Selected stations come first, because descending order
    // puts true before false, then stations are ordered by code and then name, ignoring case. For
    // example, unselected 'A1', selected 'b2' and selected 'B1' become B1, b2, A1.
    val visibleStations =
        remember(stations, searchQuery) {
            val q = searchQuery.trim()
            val filtered = if (q.isEmpty()) stations else stations.filter { stationMatchesQuery(it, q) }
            filtered.sortedWith(
                compareByDescending<StationEntity> { it.selected }
                    .thenBy { it.code.lowercase() }
                    .thenBy { it.name.lowercase() },
            )
        }
    // The new-location form replaces the whole screen. The early return skips the Scaffold and
    // both dialogs until the form is closed.
    if (showNewLocation) {
        NewLocationScreen(
            busy = busy,
            onCancel = { showNewLocation = false },
            onSave = { name, lat, lon, visitDateIso, visitTimeHm, microlocationCode ->
                onCreateLocalStation(
                    name,
                    lat,
                    lon,
                    visitDateIso,
                    visitTimeHm,
                    microlocationCode,
                ) { ok ->
                    if (ok) {
                        // The form closes only when onDone reports success, so a failed create
                        // leaves it open.
                        showNewLocation = false
                    }
                }
            },
        )
        return
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        // Tapping the title opens the project menu. The DropdownMenu shares the
                        // same Box, so it anchors to the title.
                        Row(
                            modifier =
                                Modifier
                                    .clickable { projectMenuOpen = true }
                                    .padding(end = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Shows a prompt in place of a blank project name.
                            Text(
                                text = projectName.ifBlank { "Odaberi projekt" },
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Icon(
                                imageVector = Icons.Default.ArrowDropDown,
                                contentDescription = "Projekti",
                            )
                        }
                        DropdownMenu(
                            expanded = projectMenuOpen,
                            onDismissRequest = { projectMenuOpen = false },
                        ) {
                            // With no projects, the menu still shows one item, which only closes
                            // the menu.
                            if (projects.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("Nema projekata") },
                                    onClick = { projectMenuOpen = false },
                                )
                            } else {
                                // A check mark prefixes the project whose id equals
                                // selectedProjectId; when that id is null, no project is marked.
                                projects.forEach { project ->
                                    val prefix =
                                        if (selectedProjectId != null && project.id == selectedProjectId) {
                                            "✓ "
                                        } else {
                                            ""
                                        }
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                text = buildString {
                                                    append(prefix)
                                                    append(project.name)
                                                },
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        },
                                        onClick = {
                                            onSelectProject(project)
                                            projectMenuOpen = false
                                        },
                                    )
                                }
                            }
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onRefreshList, enabled = !busy) {
                        // The three data actions are disabled while busy; only the map and settings
                        // buttons stay enabled.
                        Text("Seedanje")
                    }
                    IconButton(onClick = onSyncPull, enabled = !busy) {
                        Text("Sync")
                    }
                    IconButton(onClick = onSyncPushRequest, enabled = !busy) {
                        Text("Push")
                    }
                    IconButton(onClick = onOpenMap) {
                        Icon(Icons.Filled.Place, contentDescription = "Karta")
                    }
                    IconButton(onClick = onOpenSettings) {
                        Text("Postavke")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A fixed-height map frame. clip comes before border, so the map content is cut to the
            // rounded corners and the border follows the same shape.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(264.dp)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.outlineVariant,
                            shape = RoundedCornerShape(10.dp),
                        ),
            ) {
                // The map receives only selected stations, whatever the search filter shows.
                StationsOverviewMap(
                    stations = selectedStations,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The outbox count is appended only when pendingCount is positive.
                Text(
                    text =
                        if (pendingCount > 0) {
                            "Odabrano: ${selectedStations.size} · outbox: $pendingCount"
                        } else {
                            "Odabrano: ${selectedStations.size}"
                        },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // Creating a location needs a selected project and no running operation.
                TextButton(
                    onClick = { showNewLocation = true },
                    enabled = !busy && selectedProjectId != null,
                ) {
                    Text("Nova lokacija")
                }
            }
            // Each edit updates searchQuery, which recomputes visibleStations. The clear button
            // appears only while the field has text.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text("Pretraga lokacija…") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { searchQuery = "" }) {
                            Icon(Icons.Filled.Close, contentDescription = "Očisti pretragu")
                        }
                    }
                },
                colors = OutlinedTextFieldDefaults.colors(),
            )
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Rows are keyed by station id, so ids must be unique within the list, because
                // LazyColumn rejects duplicate keys.
                items(items = visibleStations, key = { it.id }) { station ->
                    Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onOpenStation(station) }
                                    .padding(vertical = 0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Uses the station's mapColorHex, as the map pins do. A blank hex, or
                            // one that fails to parse, falls back to DefaultMapColor inside
                            // parseStationMapColor.
                            StationMapShape(
                                colorHex = station.mapColorHex,
                                active = station.isActive,
                                modifier = Modifier.padding(end = 2.dp),
                            )
                            // The dot shows the sync state next to the shape that shows colour and
                            // activity.
                            StatusDot(syncStatus = station.syncStatus)
                            // Ticking only reports the change through onToggle. The box's checked
                            // state changes when the caller passes an updated stations list.
                            Checkbox(
                                checked = station.selected,
                                onCheckedChange = { onToggle(station, it) },
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // Inactive stations are set in italic and underlined, alongside the
                            // triangle drawn for them.
                            Text(
                                text = stationListTitle(station),
                                style = MaterialTheme.typography.titleMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                fontStyle = if (station.isActive) FontStyle.Normal else FontStyle.Italic,
                                textDecoration = if (station.isActive) TextDecoration.None else TextDecoration.Underline,
                                modifier = Modifier.weight(1f),
                            )
                            // The delete button appears only for local new rows, the only ones the
                            // repository deletes. Tapping it stores the row in pendingDelete,
                            // which opens the confirmation dialog below; it does not delete
                            // anything by itself.
                            if (station.isLocalNew) {
                                IconButton(
                                    onClick = { pendingDelete = station },
                                ) {
                                    Icon(
                                        imageVector = Icons.Filled.Delete,
                                        contentDescription = "Obriši lokaciju s telefona",
                                    )
                                }
                            }
                    }
                }
            }
        }
    }

    // The dialog names the station captured when delete was tapped. Confirming calls
    // onDeleteLocalStation and then closes the dialog; cancelling or tapping outside closes it
    // without deleting.
    pendingDelete?.let { station ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Obriši lokaciju?") },
            text = {
                Text(
                    "Remove \"${stationListTitle(station)}\" from this phone? It was not uploaded yet.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteLocalStation(station)
                        pendingDelete = null
                    },
                ) {
                    Text("Obriši")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Odustani")
                }
            },
        )
    }

    // The caller controls visibility: the dialog stays open while syncPushConfirmText is non-null,
    // and the screen never clears it. Tapping outside calls onCancelSyncPush even while busy,
    // although all three buttons are disabled then.
    syncPushConfirmText?.let { confirmText ->
        AlertDialog(
            onDismissRequest = onCancelSyncPush,
            title = { Text("Potvrda push non-sync procesa") },
            text = { Text(confirmText) },
            dismissButton = {},
            confirmButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // All three actions sit in the confirm slot, with dismissButton left empty, so
                    // they can be stacked. The new-data action gets its own left-aligned line,
                    // with cancel and overwrite right-aligned beneath it.
                    TextButton(
                        onClick = onResetPendingNewData,
                        enabled = !busy,
                        modifier = Modifier.align(Alignment.Start),
                    ) {
                        Text("ODAŠILJI NOVE PODATKE/LOKACIJE")
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(
                            onClick = onCancelSyncPush,
                            enabled = !busy,
                        ) {
                            Text("Odustani")
                        }
                        TextButton(
                            onClick = onConfirmSyncPush,
                            enabled = !busy,
                        ) {
                            Text("OVERWRITE API DATA!")
                        }
                    }
                }
            },
        )
    }
}
