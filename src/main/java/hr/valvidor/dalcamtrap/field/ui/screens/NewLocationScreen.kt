/*
 * Collects a new site's name, coordinates, microlocation code, visit date and visit time, and
 * passes them to onSave only after they pass validation. Coordinates can come from three places:
 * typing in the text fields, the device's most recent cached fix through readLastLocation (asking
 * for location permission first when needed), or a tap on the osmdroid map in MapPickDialog. All
 * three write into the same latText and lonText strings, so the save handler parses from one
 * place. The date, time and map dialogs are controlled by boolean flags and composed after the
 * Scaffold. The busy flag disables the buttons while the caller is working.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import hr.valvidor.dalcamtrap.field.ui.MapLayerToggle
import hr.valvidor.dalcamtrap.field.ui.MapStyle
import hr.valvidor.dalcamtrap.field.ui.currentTileSource
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Ordered code-to-label pairs for the microlocation menu. The first pair's code is the form's
 * starting selection, and each menu item shows as "code label".
 */
private val MICROLOCATION_OPTIONS = listOf(
    1 to "markiralište",
    2 to "cesta",
    3 to "put",
    4 to "pojilište",
    5 to "solište",
    6 to "hranilište",
    7 to "zamka"
)

/**
 * All form state lives in remember, so it survives recomposition but is lost when the screen
 * leaves composition. onSave receives visitDate in ISO yyyy-MM-dd form from LocalDate.toString and
 * visitTime as HH:mm.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun NewLocationScreen(
    busy: Boolean,
    onCancel: () -> Unit,
    onSave: (
        name: String,
        latitude: Double,
        longitude: Double,
        visitDate: String,
        visitTime: String,
        microlocationCode: Int
    ) -> Unit
) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var latText by remember { mutableStateOf("") }
    var lonText by remember { mutableStateOf("") }
    var microlocationCode by remember { mutableStateOf(MICROLOCATION_OPTIONS.first().first) }
    var microlocationMenuOpen by remember { mutableStateOf(false) }
    var visitDate by remember { mutableStateOf(LocalDate.now()) }
    // Seconds and nanos are zeroed because only hours and minutes are picked and saved; for
    // example, 14:07:33.5 becomes 14:07.
    var visitTime by remember { mutableStateOf(LocalTime.now().withSecond(0).withNano(0)) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var showMapPicker by remember { mutableStateOf(false) }
    // One message slot shared by the GPS, map and validation paths. Each new problem replaces the
    // earlier text, and a successful fill or save clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Runs after the user answers the request launched by fillFromGps. That function returns
    // without reading a location when it has to ask, so the read is repeated here.
    val gpsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val canLocate = granted.values.any { it }
        if (canLocate) {
            val location = readLastLocation(context)
            if (location != null) {
                latText = String.format(Locale.US, "%.6f", location.latitude)
                lonText = String.format(Locale.US, "%.6f", location.longitude)
                error = null
            } else {
                error = "GPS lokacija nije dostupna."
            }
        } else {
            error = "GPS dozvola odbijena."
        }
    }

    // A local function so it can write screen state and use the launcher. When permission is
    // missing it only starts the request and returns; the launcher callback then does the fill.
    fun fillFromGps() {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Asks only when both permissions are denied; holding either one goes straight to reading
        // the location.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            gpsPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }
        // Can return an old fix, because readLastLocation reads only cached positions and never
        // requests a fresh one.
        val location = readLastLocation(context)
        if (location != null) {
            latText = String.format(Locale.US, "%.6f", location.latitude)
            lonText = String.format(Locale.US, "%.6f", location.longitude)
            error = null
        } else {
            error = "GPS lokacija nije dostupna."
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = {}, navigationIcon = {
                IconButton(onClick = onCancel, enabled = !busy) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The fields accept any text. Latitude and longitude are parsed only on save or when
            // the map opens, so bad input is reported then and not while typing.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = {},
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = latText,
                onValueChange = { latText = it },
                label = {},
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = lonText,
                onValueChange = { lonText = it },
                label = {},
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Sets the flag that composes MapPickDialog below the Scaffold.
                OutlinedButton(
                    onClick = { showMapPicker = true },
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) { Text("Karta") }
                OutlinedButton(
                    onClick = { fillFromGps() },
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) { Text("GPS") }
            }

            Box {
                OutlinedButton(
                    onClick = { microlocationMenuOpen = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Shows the bare number if the code has no matching option. The menu itself
                    // only ever sets listed codes.
                    val label = MICROLOCATION_OPTIONS.firstOrNull { it.first == microlocationCode }
                    Text(label?.let { "${it.first} ${it.second}" } ?: microlocationCode.toString(), modifier = Modifier.weight(1f))
                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                }
                // Placed inside the same Box as the button, so the menu is anchored to it.
                DropdownMenu(
                    expanded = microlocationMenuOpen,
                    onDismissRequest = { microlocationMenuOpen = false }
                ) {
                    MICROLOCATION_OPTIONS.forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text("$code $label") },
                            onClick = {
                                microlocationCode = code
                                microlocationMenuOpen = false
                            }
                        )
                    }
                }
            }

            // The dd.MM.yyyy pattern is used for display only; onSave gets the ISO form.
            OutlinedButton(
                onClick = { showDatePicker = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(visitDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))) }

            OutlinedButton(
                onClick = { showTimePicker = true },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) { Text(visitTime.format(DateTimeFormatter.ofPattern("HH:mm"))) }

            if (error != null) {
                Text(error ?: "", color = MaterialTheme.colorScheme.error)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onCancel,
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) { Text("Odustani") }
                // Checks run in order (blank name, then unparsable numbers, then range), so only
                // the first failure's message is shown.
                Button(
                    onClick = {
                        val lat = latText.replace(',', '.').toDoubleOrNull()
                        val lon = lonText.replace(',', '.').toDoubleOrNull()
                        if (name.isBlank()) {
                            error = "Unesi ime lokacije."
                            return@Button
                        }
                        if (lat == null || lon == null) {
                            error = "Unesi širinu i duljinu."
                            return@Button
                        }
                        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) {
                            error = "GPS je izvan raspona."
                            return@Button
                        }
                        error = null
                        showMapPicker = false
                        showDatePicker = false
                        showTimePicker = false
                        onSave(
                            name.trim(),
                            lat,
                            lon,
                            visitDate.toString(),
                            visitTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                            microlocationCode
                        )
                    },
                    enabled = !busy,
                    modifier = Modifier.weight(1f)
                ) { Text("Spremi") }
            }
        }
    }

    // The dialogs are composed outside the Scaffold so they cover the whole screen. Each exists
    // only while its flag is true.
    if (showMapPicker) {
        // Starts from the current field values when they parse, and otherwise from a fixed
        // fallback centre. For example, latText "45,81" opens the map at latitude 45.81.
        val initialLat = latText.replace(',', '.').toDoubleOrNull() ?: 45.3000
        val initialLon = lonText.replace(',', '.').toDoubleOrNull() ?: 15.5000
        MapPickDialog(
            initialLat = initialLat,
            initialLon = initialLon,
            onDismiss = { showMapPicker = false },
            onConfirm = { lat, lon ->
                latText = String.format(Locale.US, "%.6f", lat)
                lonText = String.format(Locale.US, "%.6f", lon)
                showMapPicker = false
                error = null
            }
        )
    }

    if (showDatePicker) {
        VisitDateDialog(visitDate, onDismiss = { showDatePicker = false }, onPick = { visitDate = it })
    }

    if (showTimePicker) {
        VisitTimeDialog(visitTime, onDismiss = { showTimePicker = false }, onPick = { visitTime = it })
    }
}

/**
 * Date dialog of a visit, shared with StationDetailScreen's visit form. onPick gets the chosen
 * date before onDismiss closes the dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VisitDateDialog(visitDate: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    // Turns the local date into epoch millis at UTC midnight, as the picker's millis are UTC
    // dates, for the picker's first selection.
    val init = visitDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // Created each time the dialog opens, so it starts from the current visitDate.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = init)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val selectedMillis = datePickerState.selectedDateMillis
                if (selectedMillis != null) {
                    // Maps the selected millis back to a LocalDate in UTC. If nothing is
                    // selected, the old date is kept and the dialog still closes.
                    onPick(Instant.ofEpochMilli(selectedMillis)
                        .atZone(ZoneOffset.UTC)
                        .toLocalDate())
                }
                onDismiss()
            }) { Text("U redu") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Odustani") }
        }
    ) {
        DatePicker(state = datePickerState)
    }
}

/** Time dialog of a visit, shared with StationDetailScreen's visit form. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VisitTimeDialog(visitTime: LocalTime, onDismiss: () -> Unit, onPick: (LocalTime) -> Unit) {
    // is24Hour matches the HH:mm pattern used for display and saving. The state is created
    // when the dialog opens, so it starts from the current visitTime.
    val state = rememberTimePickerState(
        initialHour = visitTime.hour,
        initialMinute = visitTime.minute,
        is24Hour = true
    )
    Dialog(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TimePicker(state = state)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel closes the dialog without changing visitTime. Confirm builds a new
                // LocalTime from the picked hour and minute, with seconds at zero.
                TextButton(onClick = onDismiss) { Text("Odustani") }
                TextButton(onClick = {
                    onPick(LocalTime.of(state.hour, state.minute))
                    onDismiss()
                }) { Text("U redu") }
            }
        }
    }
}

/**
 * Shows a map with a single marker. Each tap moves the marker and records the point, and confirm
 * reports the last tapped point through onConfirm, or the initial point if the map was never
 * tapped. Dismissing or cancelling reports nothing.
 */
@Composable
private fun MapPickDialog(
    initialLat: Double,
    initialLon: Double,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    // The point is kept outside Compose state, so taps update it without recomposition and the
    // marker is moved directly on the view. It is remembered once, so changes to initialLat or
    // initialLon are ignored while the dialog stays open.
    val picked = remember { AtomicReference<GeoPoint?>(GeoPoint(initialLat, initialLon)) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Tap map to set location", style = MaterialTheme.typography.titleSmall)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp))
            ) {
                val useSatellite = MapStyle.useSatellite

                AndroidView(
                    factory = { ctx ->
                        MapView(ctx).apply {
                            // The factory runs once per view, so the first tile source, zoom 14
                            // and centre come from here. Later layer switches are handled in
                            // update.
                            setTileSource(currentTileSource())
                            setMultiTouchControls(true)
                            controller.setZoom(14.0)
                            val p = picked.get()
                            controller.setCenter(p)
                            // Keeps osmdroid from tearing the view down by itself on detach;
                            // teardown happens in onRelease instead.
                            setDestroyMode(false)
                            // Starts at the initial point and is the same instance the tap handler
                            // moves.
                            val pickedMarker = Marker(this)
                            pickedMarker.position = p
                            pickedMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            overlays.add(pickedMarker)
                            // Put at index 0, below the marker in the overlay list, so it gets the
                            // map's plain taps.
                            overlays.add(
                                0,
                                MapEventsOverlay(
                                    // Stores each tapped point, moves the marker and invalidates
                                    // the view, because no Compose state changes that would
                                    // redraw it.
                                    MapPickEventsReceiver(picked, pickedMarker, this)
                                )
                            )
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { map ->
                        // Reading the layer flag makes a layer switch re-run the tile source check
                        useSatellite
                        val target = currentTileSource()
                        if (map.tileProvider.tileSource.name() != target.name()) {
                            map.setTileSource(target)
                            map.invalidate()
                        }
                    },
                    onRelease = { map ->
                        runCatching {
                            map.overlays.clear()
                            map.onPause()
                            map.onDetach()
                        }
                    }
                )
                // Declared after AndroidView in the Box, so it is drawn over the map at the
                // top-right corner.
                MapLayerToggle(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) { Text("Odustani") }
                Button(
                    onClick = {
                        val p = picked.get() ?: return@Button
                        onConfirm(p.latitude, p.longitude)
                    },
                    modifier = Modifier.weight(1f)
                ) { Text("U redu") }
            }
        }
    }
}

/**
 * Returns the newest cached fix among the GPS, network and passive providers, or null when none
 * has one. Each provider call is wrapped in runCatching, so a provider that throws is simply left
 * out. For example, a GPS fix with time 1000 and a network fix with time 2000 returns the network
 * fix.
 */
private fun readLastLocation(context: Context): Location? {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER,
        LocationManager.PASSIVE_PROVIDER
    )
    return providers.mapNotNull { provider ->
        runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
    }.maxByOrNull { it.time }
}
