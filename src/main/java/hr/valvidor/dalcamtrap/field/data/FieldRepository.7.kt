/*
 * Creates a station on the device before any server knows about it. The station row is written to
 * the local database, a JSON push payload goes into the outbox under type new_station, and a visit
 * is queued for the new local id. One random client UUID links the local row to its outbox
 * payload.
 */
package hr.valvidor.dalcamtrap.field.data

import com.squareup.moshi.Moshi
import hr.valvidor.dalcamtrap.field.data.api.PushStationDto
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase
import hr.valvidor.dalcamtrap.field.data.local.OutboxEntity
import hr.valvidor.dalcamtrap.field.data.local.StationEntity
import java.time.LocalDate
import java.util.UUID

class FieldRepository(
    private val db: AppDatabase,
    private val moshi: Moshi
) {

    // Creates a station locally: validates input, stores the station and its outbox payload,
    // and queues a visit for it. Local stations get negative ids below the current minimum.
    suspend fun createLocalStation(
        projectId: Int,
        name: String,
        lat: Double,
        lon: Double,
        visitDate: LocalDate?,
        visitTime: String?,
        microlocationCode: Int?
    ): StationEntity {
        val cleanName = name.trim()
        // Both checks throw before anything is written, so rejected input leaves no rows behind.
        if (cleanName.isBlank()) throw IllegalArgumentException("Ime lokacije je obavezno.")
        // The ranges are inclusive, and NaN fails the membership test, so NaN coordinates are
        // rejected too.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw IllegalArgumentException("GPS je izvan raspona.")

        val clientUuid = UUID.randomUUID().toString()
        // Examples: a minimum of -3 gives -4, and a minimum of 5 gives 4, which is capped to -1.
        // So the new id is always negative.
        val localId = (db.stations().minId() - 1).coerceAtMost(-1)
        // A null date falls back to today, and that same date serves as both the deployment date
        // and the visit date.
        val date = visitDate ?: LocalDate.now()

        val local = StationEntity(
            id = localId,
            campaignId = projectId,
            name = cleanName,
            code = cleanName,
            externalId = "",
            latitude = lat,
            longitude = lon,
            deploymentDate = date.toString(),
            microlocationFuid = microlocationCode,
            active = true,
            hasError = false,
            syncStatus = "dirty",
            isLocal = true,
            clientUuid = clientUuid
        )

        db.stations().upsertAll(listOf(local))
        val stationAdapter = moshi.adapter(PushStationDto::class.java)
        val stationDto = PushStationDto(
            clientUuid = clientUuid,
            name = cleanName,
            code = cleanName,
            latitude = lat,
            longitude = lon,
            deploymentDate = date.toString(),
            microlocationFuid = microlocationCode
        )
        // The payload identifies the station by clientUuid, not by the negative local id.
        db.outbox().insert(
            OutboxEntity(
                type = "new_station",
                payloadJson = stationAdapter.toJson(stationDto)
            )
        )
        queueVisit(localId, "", date, visitTime)
        return local
    }
}
