/*
 * Renders a scrollable login form that collects a server base URL, a username and a password, and
 * passes them to the caller through onLogin. The three fields are held in rememberSaveable state,
 * so the initial values seed them only on first composition and typed text survives configuration
 * changes. The caller owns busy: while it is true, the button is disabled and a spinner is shown,
 * so a second submission cannot start mid-login.
 */
package hr.valvidor.dalcamtrap.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    initialUrl: String,
    initialUser: String,
    busy: Boolean,
    onLogin: (url: String, user: String, pass: String) -> Unit,
) {
    var url by rememberSaveable { mutableStateOf(initialUrl.ifBlank { "https://" }) }
    var user by rememberSaveable { mutableStateOf(initialUser) }
    // The password never comes from the caller and always starts empty.
    var pass by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("DALcamtrap Field", style = MaterialTheme.typography.headlineSmall)
        Text("Unesi adresu Django servera, korisničko ime i lozinku.")

        OutlinedTextField(
            value = url,
            onValueChange = { url = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Base URL servera *") },
            placeholder = { Text("http://192.168.8.4:8765") },
            singleLine = true,
        )
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Korisnicko ime *") },
            singleLine = true,
        )
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Lozinka *") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )

        Button(
            onClick = { onLogin(url.trim(), user.trim(), pass) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && url.isNotBlank() && user.isNotBlank() && pass.isNotBlank(),
        ) { Text("Prijava") }

        // The spinner appears below the button, only while the caller reports busy.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
        }
    }
}
