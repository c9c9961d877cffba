/*
 * Wraps the API client's update check in a Result and turns counts of pending local changes into a
 * confirmation message.
 */
package hr.valvidor.dalcamtrap.field.data

import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.api.AppUpdateResponse

class FieldRepository(
    private val apiClient: ApiClient
) {
    /**
     * Any Throwable from the configuration check or the request becomes Result.failure, so this
     * never throws to callers.
     */
    suspend fun checkAppUpdate(): Result<AppUpdateResponse> {
        return try {
            ensureApiConfigured()
            Result.success(apiClient.api().appUpdate(19))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    data class PushSummary(
        val newStations: Int = 0,
        val noteUpdates: Int = 0,
        val visits: Int = 0,
        val photos: Int = 0
    ) {
        /**
         * True only when all four counts are zero, as in the defaults.
         */
        val isEmpty: Boolean
            get() = newStations == 0 && noteUpdates == 0 && visits == 0 && photos == 0

        fun description(): String =
            if (isEmpty) {
                "Nema lokalnih izmjena za slanje na server."
            } else {
                // Zero counts are skipped; visits 2 and photos 5 give the header, two bullets, a
                // blank line and the question.
                buildList {
                    add("Sync UP će poslati lokalne izmjene na server:")
                    if (newStations > 0) add("• Nove lokacije: $newStations")
                    if (noteUpdates > 0) add("• Ažurirane napomene lokacija: $noteUpdates")
                    if (visits > 0) add("• Novi obilasci: $visits")
                    if (photos > 0) add("• Slike: $photos")
                    add("")
                    add("Nastaviti?")
                }.joinToString("\n")
            }
    }
}
