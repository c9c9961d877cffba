/*
 * Shows the current session (server address, username, chosen project) and the app version, with
 * one button that asks the server for a newer release and one that logs out. The screen only
 * reports the taps: the caller shows the update answer as a message and, after logout, opens the
 * login screen with the back stack cleared.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hr.valvidor.dalcamtrap.field.BuildConfig
import hr.valvidor.dalcamtrap.field.data.Session

/** Blank session fields are shown as a dash. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    session: Session,
    onBack: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Postavke") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Natrag")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Server: " + session.baseUrl.ifBlank { "—" })
            Text("Korisnik: " + session.username.ifBlank { "—" })
            Text("Projekt: " + session.projectName.ifBlank { "—" })
            Text("Verzija: " + BuildConfig.VERSION_NAME)

            Button(
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Provjeri ažuriranje") }
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Odjava") }
        }
    }
}
