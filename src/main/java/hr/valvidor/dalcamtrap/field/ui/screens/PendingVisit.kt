package hr.valvidor.dalcamtrap.field.ui.screens

import java.time.LocalDate
import java.time.LocalTime

/**
 * Date, time and notes of a visit awaiting entry.
 */
private data class PendingVisit(
    val date: LocalDate,
    val time: LocalTime,
    val notes: String,
)
