/*
 * Application subclass that configures osmdroid before building the single dependency container
 * for the process.
 */
package hr.valvidor.dalcamtrap.field

import android.app.Application
import android.content.Context
import hr.valvidor.dalcamtrap.field.data.AppContainer
import org.osmdroid.config.Configuration

class FieldApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Configure osmdroid's user agent and its preferences store.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            load(this@FieldApp, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        }
        // Assigned only here, after osmdroid setup; reading container before onCreate throws,
        // since the field is lateinit.
        container = AppContainer(this)
    }
}
