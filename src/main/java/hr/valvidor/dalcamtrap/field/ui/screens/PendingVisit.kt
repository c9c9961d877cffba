package hr.valvidor.dalcamtrap.field.ui.screens

import java.time.LocalDate
import java.time.LocalTime

/**
 * Date, time and notes of a visit awaiting entry. StationDetailScreen holds one while its visit
 * form is open and sends it with Save.
 */
internal data class PendingVisit(
    val date: LocalDate,
    val time: LocalTime,
    val notes: String,
)
