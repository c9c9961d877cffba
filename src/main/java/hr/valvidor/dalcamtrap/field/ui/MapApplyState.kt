/*
 * Pairs a deferred map-update action with the signature it applies.
 */
package hr.valvidor.dalcamtrap.field.ui

import org.osmdroid.views.MapView

// Per-map holder for a deferred map update and the signature it applies.
internal class MapApplyState {
    var apply: ((MapView) -> Unit)? = null
    var pendingSignature: String? = null
}
