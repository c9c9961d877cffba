/*
 * Runs the field app's whole Compose UI from one activity. It collects the AppViewModel state
 * flows and routes between the login, station list, map, station detail and settings destinations.
 * View-model messages are shown as snackbars. The session token drives both loading and
 * navigation: a non-blank token triggers project and station refreshes and moves the user from
 * login to the station list, and a blank token sends them back to login with the back stack
 * cleared. The map and detail destinations skip the view model for reads and collect their flows
 * straight from the app container's repository.
 */
package hr.valvidor.dalcamtrap.field

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import hr.valvidor.dalcamtrap.field.ui.AppViewModel
import hr.valvidor.dalcamtrap.field.ui.screens.LoginScreen
import hr.valvidor.dalcamtrap.field.ui.screens.MapScreen
import hr.valvidor.dalcamtrap.field.ui.screens.SettingsScreen
import hr.valvidor.dalcamtrap.field.ui.screens.StationDetailScreen
import hr.valvidor.dalcamtrap.field.ui.screens.StationsScreen
import hr.valvidor.dalcamtrap.field.ui.theme.FieldTheme
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            FieldTheme {
                // viewModel() scopes the instance to this activity, so state survives
                // configuration changes, and every destination below shares the same view model.
                val vm: AppViewModel = viewModel()
                val session by vm.session.collectAsStateWithLifecycle()
                val busy by vm.busy.collectAsStateWithLifecycle()
                val message by vm.message.collectAsStateWithLifecycle()
                val projects by vm.projects.collectAsStateWithLifecycle()
                val stations by vm.stations.collectAsStateWithLifecycle()
                val pending by vm.pendingCount.collectAsStateWithLifecycle()
                val syncPushConfirm by vm.syncPushConfirm.collectAsStateWithLifecycle()
                val nav = rememberNavController()
                val snack = remember { SnackbarHostState() }
                val scope = rememberCoroutineScope()
                // The map and detail destinations use this to reach container.repository for their
                // station, photo, track and visit flows.
                val app = application as FieldApp

                // The effect is keyed on the message, so a new message cancels the snackbar that
                // is still waiting and shows the new one. clearMessage runs only after
                // showSnackbar returns, when the snackbar is dismissed or times out.
                LaunchedEffect(message) {
                    message?.let {
                        snack.showSnackbar(it.text)
                        vm.clearMessage()
                    }
                }
                // This also runs on first composition. A restored session refreshes projects at
                // once, and it refreshes stations only when a project was already chosen.
                LaunchedEffect(session.token) {
                    if (session.token.isNotBlank()) {
                        vm.refreshProjects()
                        if (session.projectId != null) vm.refreshStationList()
                    }
                }
                // startDestination only picks the first screen from the token. Later token changes
                // are handled by the login effect and the trailing effect at the end.
                Scaffold(snackbarHost = { SnackbarHost(snack) }) { padding ->
                    NavHost(
                        navController = nav,
                        startDestination = if (session.token.isBlank()) "login" else "stations",
                        modifier = Modifier.padding(padding),
                    ) {
                        composable("login") {
                            LoginScreen(
                                initialUrl = session.baseUrl,
                                initialUser = session.username,
                                busy = busy,
                                onLogin = { url, user, pass -> vm.login(url, user, pass) },
                            )
                            // After a successful login the token becomes non-blank. Popping login
                            // inclusively removes it from the stack, so Back from stations leaves
                            // the app instead of returning to the form.
                            LaunchedEffect(session.token) {
                                if (session.token.isNotBlank()) {
                                    nav.navigate("stations") { popUpTo("login") { inclusive = true } }
                                }
                            }
                        }
                        composable("stations") {
                            StationsScreen(
                                projectName = session.projectName,
                                projects = projects,
                                selectedProjectId = session.projectId,
                                stations = stations,
                                pendingCount = pending,
                                busy = busy,
                                onSelectProject = { vm.selectProject(it.id, it.name) },
                                onToggle = { station, selected -> vm.setSelected(station.id, selected) },
                                onOpenStation = { nav.navigate("station/${it.id}") },
                                onRefreshList = { vm.refreshStationList() },
                                onSyncPull = { vm.syncPull() },
                                onSyncPushRequest = { vm.requestSyncPush() },
                                syncPushConfirmText = syncPushConfirm,
                                onConfirmSyncPush = { vm.confirmSyncPush() },
                                onCancelSyncPush = { vm.cancelSyncPush() },
                                onResetPendingNewData = { vm.resetPendingNewData() },
                                onOpenSettings = { nav.navigate("settings") },
                                onOpenMap = { nav.navigate("map") },
                                onCreateLocalStation = { name, lat, lon, visitDate, visitTime, micro, onDone ->
                                    vm.createLocalStation(name, lat, lon, visitDate, visitTime, micro, onDone)
                                },
                                onDeleteLocalStation = { vm.deleteLocalStation(it.id) },
                            )
                        }
                        composable("map") {
                            // The selected stations of the session's project, and each one's track
                            // points keyed by station id; both lists stay empty until they emit.
                            val projectId = session.projectId
                            val mapStations by remember(projectId) { projectId?.let { app.container.repository.selectedStations(it) } ?: flowOf(emptyList()) }.collectAsStateWithLifecycle(initialValue = emptyList())
                            val mapTracks by remember(mapStations.map { it.id }) {
                                combine(mapStations.map { s -> app.container.repository.trackPoints(s.id).map { s.id to it } }) { it.toMap() }
                            }.collectAsStateWithLifecycle(initialValue = emptyMap())
                            MapScreen(
                                stations = mapStations,
                                tracksByStation = mapTracks,
                                onBack = { nav.popBackStack() },
                                onOpenStation = { stationId -> nav.navigate("station/$stationId") },
                            )
                        }
                        // The id segment is parsed as an Int, so "station/42" yields id 42.
                        composable(
                            route = "station/{id}",
                            arguments = listOf(navArgument("id") { type = NavType.IntType }),
                        ) {
                            // With no arguments bundle the destination returns early and draws
                            // nothing.
                            val id = it.arguments?.getInt("id") ?: return@composable
                            // remember(id) keeps the same flow objects across recompositions, so
                            // collection does not restart. A different id builds new flows. Until
                            // the first emission, station is null and the lists are empty.
                            val station by remember(id) { app.container.repository.station(id) }.collectAsStateWithLifecycle(initialValue = null)
                            val photos by remember(id) { app.container.repository.photos(id) }.collectAsStateWithLifecycle(initialValue = emptyList())
                            val tracks by remember(id) { app.container.repository.trackPoints(id) }.collectAsStateWithLifecycle(initialValue = emptyList())
                            val visits by remember(id) { app.container.repository.visits(id) }.collectAsStateWithLifecycle(initialValue = emptyList())
                            // Stations whose syncStatus is "none" are dropped. For example, with A
                            // marked "none" and B marked anything else, only B is offered.
                            val pullStations = stations.filter { it.syncStatus != "none" }
                            StationDetailScreen(
                                station = station,
                                // Without any pulled stations, only the opened station is listed.
                                stations = pullStations.ifEmpty { stations.filter { it.id == id } },
                                photos = photos,
                                trackPoints = tracks,
                                visits = visits,
                                busy = busy,
                                onBack = { nav.popBackStack() },
                                onOpenStation = { stationId ->
                                    nav.navigate("station/$stationId") {
                                        // Popping back to the list first keeps only one detail
                                        // entry on the stack. Going stations → station/1 →
                                        // station/2 leaves stations, station/2, so Back returns
                                        // straight to the list.
                                        popUpTo("stations")
                                        // Prevents a second copy when the target route is already
                                        // on top.
                                        launchSingleTop = true
                                    }
                                },
                                onSave = { notes, photoUris, track, newNotes, newDate, newTime ->
                                    vm.saveStationEdits(id, notes, photoUris, track, newNotes, newDate, newTime)
                                },
                            )
                        }
                        composable("settings") {
                            SettingsScreen(
                                session = session,
                                onBack = { nav.popBackStack() },
                                onCheckUpdate = { vm.checkUpdate() },
                                onLogout = {
                                    scope.launch {
                                        // logout is awaited before navigating, so the login screen
                                        // opens after the session has been cleared. Popping to 0
                                        // inclusively empties the whole back stack.
                                        vm.logout()
                                        nav.navigate("login") {
                                            popUpTo(0) { inclusive = true }
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // This effect is placed after the NavHost, inside the Scaffold content, so the graph exists when
                    // currentDestination is read. Whenever the token turns blank while the user is off
                    // the login screen, for example after a cleared session, they are sent to login
                    // with the stack emptied. The route check stops it from re-navigating when login
                    // is already showing.
                    LaunchedEffect(session.token) {
                        if (session.token.isBlank() && nav.currentDestination?.route != "login") {
                            nav.navigate("login") { popUpTo(0) { inclusive = true } }
                        }
                    }
                }
            }
        }
    }
}
