/*
 * Gives the field app one access point to its signed-in session and its local database. Each read
 * passes a DAO's observable query straight through as a Flow. pendingPushSummary first reconciles
 * the outbox, then tallies the rows still waiting to upload, grouped by kind.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.PhotoEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import hr.valvidor.dalcamtrap.field.data.local.TrackPointEntity
import hr.valvidor.dalcamtrap.field.data.local.VisitEntity
import kotlinx.coroutines.flow.Flow

class FieldRepository(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val apiClient: ApiClient,
    private val db: AppDatabase,
) {
    /**
     * Reflection-based Kotlin adapters let Moshi map Kotlin classes through their constructor
     * parameters, including default values.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    // --- session ---

    val session: Flow<Session?> = sessionStore.session

    // --- reads ---

    fun stations(projectId: Int): Flow<List<StationEntity>> = db.stations().observeByProject(projectId)

    /** Selected stations of a project. */
    fun selectedStations(projectId: Int): Flow<List<StationEntity>> =
        db.stations().observeSelected(projectId)

    fun station(id: Int): Flow<StationEntity?> = db.stations().observe(id)

    fun photos(stationId: Int): Flow<List<PhotoEntity>> = db.photos().observeForStation(stationId)

    fun trackPoints(stationId: Int): Flow<List<TrackPointEntity>> = db.tracks().observePoints(stationId)

    fun visits(stationId: Int): Flow<List<VisitEntity>> = db.visits().observeForStation(stationId)

    fun pendingOutboxCount(): Flow<Int> = db.outbox().observePendingCount()

    /** Reconciles the outbox first, then counts the pending rows per kind. */
    suspend fun pendingPushSummary(): PushSummary {
        reconcileOutbox()
        // If the query returns the same kind twice, associate keeps the later count. Kinds other
        // than the four read below are ignored.
        val byKind = db.outbox().pendingCountsByKind().associate { it.kind to it.cnt }
        // Arguments are positional, so their order must match PushSummary's parameters. A kind
        // with no pending rows, such as no photos, becomes 0 instead of null.
        return PushSummary(
            byKind["new_station"] ?: 0,
            byKind["station_notes"] ?: 0,
            byKind["visit"] ?: 0,
            byKind["photo"] ?: 0,
        )
    }

}
