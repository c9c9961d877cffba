/*
 * Persists the session in a Preferences DataStore named "session" and exposes it as a Flow that
 * emits again after every edit. Login fields and the project selection are written separately, and
 * clearAuth drops the token and project but keeps the server address and username for the next
 * login.
 */
package hr.valvidor.dalcamtrap.field.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The property delegate gives one DataStore per process for this name.
 */
private val Context.dataStore by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val usernameKey = stringPreferencesKey("username")
    private val tokenKey = stringPreferencesKey("token")
    private val projectIdKey = intPreferencesKey("project_id")
    private val projectNameKey = stringPreferencesKey("project_name")

    // Missing keys map to empty strings or a null projectId, so collectors always receive a
    // complete Session.
    val session: Flow<Session> = context.dataStore.data.map { p ->
        Session(
            baseUrl = p[baseUrlKey].orEmpty(),
            username = p[usernameKey].orEmpty(),
            token = p[tokenKey].orEmpty(),
            projectId = p[projectIdKey],
            projectName = p[projectNameKey].orEmpty(),
        )
    }

    suspend fun saveLogin(baseUrl: String, username: String, token: String) {
        context.dataStore.edit { p ->
            // Stored without surrounding whitespace and trailing slashes.
            p[baseUrlKey] = baseUrl.trim().trimEnd('/')
            p[usernameKey] = username
            p[tokenKey] = token
        }
    }

    // Both values are written in one edit, so the id and name always change together.
    suspend fun saveProject(id: Int, name: String) {
        context.dataStore.edit { p ->
            p[projectIdKey] = id
            p[projectNameKey] = name
        }
    }

    suspend fun clearAuth() {
        context.dataStore.edit { p ->
            p.remove(tokenKey)
            p.remove(projectIdKey)
            p.remove(projectNameKey)
        }
    }
}
