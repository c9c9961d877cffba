/*
 * String constants stored in StationEntity.syncStatus, where NONE is the default.
 */
package hr.valvidor.dalcamtrap.field.data.local

/** Per-entity sync states. */
object SyncStatus {
    const val NONE = "none"
    const val DIRTY = "dirty"
    const val UPLOADED = "uploaded"
    const val DOWNLOADED = "downloaded"
}
