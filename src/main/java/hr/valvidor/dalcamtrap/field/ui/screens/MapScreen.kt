/*
 * Shows the selected stations on an osmdroid map below a top bar whose back button calls onBack.
 * The AndroidView factory builds the MapView once, with the tile source, multi-touch gestures and
 * an initial zoom and centre. The update block runs again whenever recomposition passes new
 * stations or tracks. Each time, it removes every overlay and rebuilds them from the current
 * lists. It collects every drawn point so the camera can be fitted to them, and marker taps pass
 * the station id to onOpenStation.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Full-screen map of the selected stations.
 *
 * - Marker: selected station with coordinates
 * - Line: recorded track for a selected station (at least two points)
 *
 * Tapping a station marker opens that station's detail screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen(
    stations: List<StationEntity>,
    tracksByStation: Map<Int, List<TrackPointEntity>>,
    onBack: () -> Unit,
    onOpenStation: (stationId: Int) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Map") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←") }
                },
            )
        },
    ) { padding ->
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(TileSourceFactory.MAPNIK)
                    setMultiTouchControls(true)
                    // This zoom and centre stay in effect only while update finds no points to
                    // fit.
                    controller.setZoom(8.0)
                    controller.setCenter(GeoPoint(45.3, 15.5)) // Default centre
                }
            },
            update = { map ->
                map.overlays.clear()

                val geoPoints = mutableListOf<GeoPoint>()

                for (station in stations.filter { it.selected }) {
                    // Both coordinates are nullable, and a station missing either one gets no
                    // marker and adds nothing to the fit from its own position.
                    val lat = station.latitude
                    val lon = station.longitude

                    if (lat != null && lon != null) {
                        val pt = GeoPoint(lat, lon)
                        geoPoints.add(pt)

                        // Station marker, anchored at its bottom centre
                        val marker = Marker(map).apply {
                            position = pt
                            title = station.code
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                            setOnMarkerClickListener { _, _ ->
                                onOpenStation(station.id)
                                // Returning true marks the tap as handled, so the marker's default
                                // click handling does not run after navigation.
                                true
                            }
                        }
                        map.overlays.add(marker)
                    }

                    // Track line, drawn even when the station has no coordinates
                    val trackPoints = tracksByStation[station.id].orEmpty()
                    // One point cannot form a line, so a one-point track is neither drawn nor used
                    // for the fit.
                    if (trackPoints.size >= 2) {
                        val line = Polyline().apply {
                            setPoints(trackPoints.map { GeoPoint(it.lat, it.lon) })
                        }
                        map.overlays.add(line)
                        // Adding the track points lets a station without coordinates still shape
                        // the zoom, through its track alone.
                        geoPoints.addAll(trackPoints.map { GeoPoint(it.lat, it.lon) })
                    }
                }

                // Zoom to fit all markers/tracks
                if (geoPoints.isNotEmpty()) {
                    val bb = BoundingBox.fromGeoPoints(geoPoints)
                    // The false argument makes the move instant rather than animated, and 64 is
                    // the border in pixels kept around the box.
                    map.zoomToBoundingBox(bb, false, 64)
                }

                map.invalidate()
            },
        )
    }
}
