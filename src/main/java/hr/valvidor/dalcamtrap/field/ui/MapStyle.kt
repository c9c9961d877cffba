/*
 * A single shared observable flag: Compose readers recompose whenever it changes, and it starts on
 * the non-satellite style.
 */
package hr.valvidor.dalcamtrap.field.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// App-level Compose state for the map base-layer style.
object MapStyle {
    var useSatellite by mutableStateOf(false)
}
