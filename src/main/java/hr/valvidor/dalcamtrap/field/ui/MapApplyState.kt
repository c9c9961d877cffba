/*
 * Pairs a deferred map-update action with the signature it applies.
 */
package hr.valvidor.dalcamtrap.field.ui

import org.osmdroid.views.MapView

// Per-map holder for a deferred map update and the signature it applies.
/**
 * Runnables read these fields when they run, not when they are queued, so an earlier queued
 * runnable applies the newest block and signature.
 */
internal class MapApplyState {
    var apply: ((MapView) -> Unit)? = null
    var pendingSignature: String? = null
}
