/*
 * Builds one shared set of dependencies from the application context, ending in a repository that
 * combines the session store, API client and database.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import androidx.room.Room
import hr.valvidor.dalcamtrap.field.data.api.ApiClient
import hr.valvidor.dalcamtrap.field.data.local.AppDatabase

class AppContainer(context: Context) {
    private val appContext = context.applicationContext

    val sessionStore = SessionStore(appContext)
    val apiClient = ApiClient()
    /**
     * A schema mismatch drops and rebuilds the database rather than migrating, so stored rows are
     * lost.
     */
    val db: AppDatabase = Room.databaseBuilder(appContext, AppDatabase::class.java, "dalcamtrap_field.db")
        .fallbackToDestructiveMigration()
        .build()

    val repository = FieldRepository(appContext, sessionStore, apiClient, db)
}
