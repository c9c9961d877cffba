/*
 * Handles map taps for picking a location. A confirmed single tap stores the point in the shared
 * AtomicReference, moves the given marker there and redraws the map. Long presses are left
 * unhandled.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import java.util.concurrent.atomic.AtomicReference
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * [MapEventsReceiver] that captures a single tap, stores the [GeoPoint]
 * in an AtomicReference and moves the marker there.
 */
internal class MapPickEventsReceiver(
    private val pickedRef: AtomicReference<GeoPoint?>,
    private val marker: Marker,
    private val mapView: MapView,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        // A null point returns false, so the tap is not consumed.
        p ?: return false
        pickedRef.set(p)
        marker.setPosition(p)
        mapView.invalidate()
        return true
    }

    override fun longPressHelper(p: GeoPoint?) = false
}
