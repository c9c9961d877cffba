/*
 * Shows station locations and recorded tracks on osmdroid map views inside Compose, with a pair of
 * chips that switches between street and satellite tiles. Each map composable builds a signature
 * string from the tile choice and the data it draws. It passes that signature and a rebuild lambda
 * to scheduleSafeApply. scheduleSafeApply keeps the newest lambda in a remembered MapApplyState
 * and runs it on the view's message queue only after the view has a nonzero size. It skips the
 * rebuild when the view's tag already equals the signature. A rebuild clears every overlay, adds
 * pins drawn by pinDrawable and fits the camera to the points.
 */
package hr.valvidor.dalcamtrap.field.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Street tiles come from osmdroid's built-in Mapnik source.
 */
private val StreetTiles = TileSourceFactory.MAPNIK

// Esri WorldImagery tile URLs use a Z/Y/X path.
private val SatelliteTiles = object : OnlineTileSourceBase(
    "EsriWorldImagery",
    0,
    19,
    256,
    "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
    "© Esri"
) {
    // Appends zoom, then Y, then X to the base URL with no file extension, so zoom 5, x 17, y 11
    // gives the base followed by "5/11/17".
    override fun getTileURLString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        return "$baseUrl$zoom/$y/$x"
    }
}

/**
 * The map factories and every rebuild call this, so a view always picks up the current toggle
 * value; both sources are single shared instances.
 */
fun currentTileSource(): OnlineTileSourceBase = if (MapStyle.useSatellite) SatelliteTiles else StreetTiles

private const val DEFAULT_STATION_MAP_COLOR = 0xFF0B6E4F.toInt()

/**
 * Accepts exactly six characters, with or without a leading '#', and forces full alpha, so
 * "#33AA55" gives 0xFF33AA55. Null, blank, three- or eight-character forms and anything that fails
 * to parse return the fallback.
 */
private fun parseHexColor(raw: String?, fallback: Int = DEFAULT_STATION_MAP_COLOR): Int {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return fallback
    val normalized = if (value.startsWith("#")) value.substring(1) else value
    if (normalized.length != 6) return fallback
    return try {
        // Six hex digits fit in 24 bits, so the OR only fills the alpha byte.
        0xFF000000.toInt() or normalized.toInt(16)
    } catch (_: Throwable) {
        fallback
    }
}

/**
 * Covers every station field the overview map draws, so a change to any of them gives a new string
 * and forces a rebuild. Reordering the same stations also counts as a change.
 */
private fun stationsSignature(stations: List<StationEntity>): String =
    stations.joinToString(";") { "${it.id}:${it.latitude}:${it.longitude}:${it.code}:${it.mapColorHex}:${it.isActive}" }

/**
 * Track points are compared by sequence number and coordinates only.
 */
private fun trackSignature(points: List<TrackPointEntity>): String =
    points.joinToString(";") { "${it.seq}:${it.lat}:${it.lon}" }

/**
 * Draws a new square bitmap for every call, 28dp per side and at least 8px. At density 2.0 it is
 * 56px with a 5.6px white outline. Active stations get a filled circle and inactive ones a
 * triangle.
 */
private fun pinDrawable(context: Context, color: Int = DEFAULT_STATION_MAP_COLOR, inactive: Boolean = false): Drawable {
    val density = context.resources.displayMetrics.density
    val sizePx = (28f * density).toInt().coerceAtLeast(8)
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paintFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = android.graphics.Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = sizePx / 10f
        strokeJoin = Paint.Join.ROUND
    }

    if (inactive) {
        // Inactive marker geometry: triangle.
        val strokePadding = paintStroke.strokeWidth
        // Insetting by the full stroke width keeps the half of the outline that falls outside the
        // path inside the bitmap.
        val top = strokePadding
        val left = strokePadding
        val right = sizePx - strokePadding
        val bottom = sizePx - strokePadding
        val path = Path().apply {
            moveTo(sizePx / 2f, top)
            lineTo(right, bottom)
            lineTo(left, bottom)
            close()
        }
        // Fill comes before stroke so the white outline is painted on top.
        canvas.drawPath(path, paintFill)
        canvas.drawPath(path, paintStroke)
    } else {
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        // Shrinking the radius keeps the outline inside the bitmap; at 56px the radius is 28 - 5.6
        // = 22.4.
        val radius = sizePx / 2f - paintStroke.strokeWidth
        canvas.drawCircle(cx, cy, radius, paintFill)
        canvas.drawCircle(cx, cy, radius, paintStroke)
    }
    return BitmapDrawable(context.resources, bmp)
}

/**
 * The chips write MapStyle.useSatellite directly. The map composables put that value into their
 * signatures, so a switch changes the signature and leads to a rebuild with the other tile source.
 * Both chips derive from one boolean, so only one can be selected.
 */
@Composable
fun MapLayerToggle(
    modifier: Modifier = Modifier,
) {
    val sat = MapStyle.useSatellite
    Row(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top
    ) {
        FilterChip(
            selected = !sat,
            onClick = { MapStyle.useSatellite = false },
            label = { Text("Street", color = Color.White) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.Transparent,
                labelColor = Color.White,
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
            )
        )
        FilterChip(
            selected = sat,
            onClick = { MapStyle.useSatellite = true },
            label = { Text("Satellite", color = Color.White) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color.Transparent,
                labelColor = Color.White,
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }
}

@Composable
fun StationsOverviewMap(
    stations: List<StationEntity>,
    modifier: Modifier = Modifier,
    showLayerToggle: Boolean = true,
) {
    val useSatellite = MapStyle.useSatellite
    // Example: "sat|" followed by one id:lat:lon:code:color:active entry per station, joined by
    // ';'.
    val stateVersion =
        (if (useSatellite) "sat" else "map") + "|" + stationsSignature(stations)
    // remember keeps one MapApplyState across recompositions. The signature that was actually
    // applied is stored on the view's tag, not here.
    val applyState = remember { MapApplyState() }
    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(currentTileSource())
                setMultiTouchControls(true)
                setHorizontalMapRepetitionEnabled(false)
                setVerticalMapRepetitionEnabled(false)
                // This starting camera stays until the first rebuild with located stations moves
                // it.
                controller.setZoom(8.0)
                controller.setCenter(GeoPoint(45.3, 15.5))
                // With destroy mode off, the view does not tear itself down on detach, so
                // onRelease calls onDetach explicitly.
                setDestroyMode(false)
            }
        },
            onRelease = { map ->
                runCatching {
                    // runCatching swallows any failure during teardown.
                    map.overlays.clear()
                    map.onPause()
                    map.onDetach()
                }
            },
            update = { map ->
                map.scheduleSafeApply(applyState, stateVersion) { mv ->
                    mv.setTileSource(currentTileSource())
                    // Clearing first makes each rebuild replace all markers instead of stacking
                    // duplicates.
                    mv.overlays.clear()
                    val geoPoints = ArrayList<GeoPoint>()
                    stations.forEach { s ->
                        val lat = s.latitude
                        val lon = s.longitude
                        // Stations without both coordinates get no marker and do not affect the
                        // camera.
                        if (lat != null && lon != null) {
                            val point = GeoPoint(lat, lon)
                            geoPoints += point
                            val pin = pinDrawable(mv.context, parseHexColor(s.mapColorHex), !s.isActive)
                            val marker = Marker(mv).apply {
                                position = point
                                title = s.code
                                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                icon = pin
                            }
                            mv.overlays.add(marker)
                        }
                    }

                    // A single point has no extent to fit, so a fixed zoom is used instead. With
                    // zero points the camera stays where it was.
                    if (geoPoints.size == 1) {
                        // Single station: zoom in and center on it.
                        mv.controller.setZoom(14.0)
                        mv.controller.setCenter(geoPoints.first())
                    } else if (geoPoints.size > 1) {
                        // Fits all pins with a 48px border; if the fit throws, the camera is left
                        // unchanged.
                        runCatching { mv.zoomToBoundingBox(BoundingBox.fromGeoPoints(geoPoints), false, 48) }
                    }

                    // Redraws only when the view has been laid out.
                    if (mv.width > 0 && mv.height > 0) mv.invalidate()
                }
            }
        )
        // Top-right toggle
        if (showLayerToggle) {
            MapLayerToggle(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
            )
        }
    }
}

private fun MapView.scheduleSafeApply(
    state: MapApplyState,
    signature: String,
    block: (MapView) -> Unit
) {
    state.pendingSignature = signature
    state.apply = block

    val runner = Runnable {
        // Checked again because the view may have lost its size between posting and running.
        if (width <= 0 || height <= 0) return@Runnable
        val pending = state.pendingSignature ?: return@Runnable
        // The tag holds the last applied signature. A match means nothing changed, so repeated
        // update calls with the same data do not rebuild. Of several queued runners, the first
        // applies and the rest return here.
        if (tag == pending) return@Runnable
        runCatching {
            state.apply?.invoke(this)
            // The tag is set only after the block completes without throwing, so a failed rebuild
            // is retried by the next runner.
            tag = pending
        }
    }

    if (width > 0 && height > 0) {
        // Posting defers the rebuild until after the current layout pass instead of running it
        // inside update.
        post(runner)
    } else {
        // Wait until the MapView has a real size before applying.
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // The listener removes itself on the first layout with a real size, then queues
                // the runner once.
                if (right - left > 0 && bottom - top > 0) {
                    removeOnLayoutChangeListener(this)
                    post(runner)
                }
            }
        })
    }
}

@Composable
fun StationDetailMap(
    station: StationEntity,
    trackPoints: List<TrackPointEntity>,
    modifier: Modifier = Modifier,
    showLayerToggle: Boolean = true,
) {
    val useSatellite = MapStyle.useSatellite
    // Covers the tile choice, the station fields that are drawn and the track, so any change
    // rebuilds the overlays.
    val stateVersion = buildString {
        append(if (useSatellite) "sat" else "map")
        append("|").append(station.id)
        append(":").append(station.latitude)
        append(":").append(station.longitude)
        append(":").append(station.code)
        append(":").append(station.mapColorHex)
        append(":").append(station.isActive)
        append("|").append(trackSignature(trackPoints))
    }
    val applyState = remember { MapApplyState() }
    Box(modifier = modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
            MapView(ctx).apply {
                setTileSource(currentTileSource())
                setMultiTouchControls(true)
                setHorizontalMapRepetitionEnabled(false)
                setVerticalMapRepetitionEnabled(false)
                // Only a zoom is set here; the rebuild supplies the center.
                controller.setZoom(15.0)
                setDestroyMode(false)
            }
        },
            onRelease = { map ->
                runCatching {
                    map.overlays.clear()
                    map.onPause()
                    map.onDetach()
                }
            },
            update = { map ->
                map.scheduleSafeApply(applyState, stateVersion) { mv ->
                    mv.setTileSource(currentTileSource())
                    mv.overlays.clear()
                    val pts = ArrayList<GeoPoint>()
                    // A marker is added only when both coordinates are present; the track is still
                    // drawn without one.
                    station.latitude?.let { lat -> station.longitude?.let { lon ->
                        val centerPt = GeoPoint(lat, lon)
                        pts += centerPt
                        val stationPin = pinDrawable(mv.context, parseHexColor(station.mapColorHex), !station.isActive)
                        val marker = Marker(mv).apply {
                            position = centerPt
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            title = station.code
                            icon = stationPin
                        }
                        mv.overlays.add(marker)
                    }}
                    if (trackPoints.isNotEmpty()) {
                        val trackGeoPoints = trackPoints.map { tp -> GeoPoint(tp.lat, tp.lon) }
                        pts += trackGeoPoints
                        // A polyline needs two points. A lone track point still counts toward the
                        // camera fit.
                        if (trackGeoPoints.size >= 2) {
                            val line = Polyline().apply { setPoints(trackGeoPoints) }
                            line.outlinePaint.strokeWidth = 6f
                            mv.overlays.add(line)
                        }
                    }
                    // The station and track points are fitted together. One point in total is
                    // centered at zoom 15, and zero leaves the camera alone.
                    if (pts.size >= 2) {
                        runCatching { mv.zoomToBoundingBox(BoundingBox.fromGeoPoints(pts), false, 48) }
                    } else if (pts.size == 1) {
                        mv.controller.setZoom(15.0)
                        mv.controller.setCenter(pts.first())
                    }
                    if (mv.width > 0 && mv.height > 0) mv.invalidate()
                }
            }
        )
        // Top-right toggle
        if (showLayerToggle) {
            MapLayerToggle(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
            )
        }
    }
}
