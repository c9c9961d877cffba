/*
 * These strings are stored in outbox.kind and matched exactly by pendingByKind.
 */
package hr.valvidor.dalcamtrap.field.data.local

/** Vrste zapisa u outboxu. */
object OutboxKind {
    const val PHOTO = "photo"
    const val VISIT = "visit"
    const val NEW_STATION = "new_station"
    const val STATION_NOTES = "station_notes"
}
