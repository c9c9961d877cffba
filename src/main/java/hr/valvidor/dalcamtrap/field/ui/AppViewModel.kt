/*
 * Holds the UI state for the field app screens and turns button actions into repository calls
 * started in viewModelScope. Session, station list and pending outbox count are repository flows
 * converted to StateFlows, and the station list switches whenever the session's project changes.
 * Most actions read the current project id from session.value, set busy while the repository
 * works, then post one UiMessage for success or failure. Pushing is a two-step flow:
 * requestSyncPush fills syncPushConfirm, and the UI then calls confirmSyncPush or cancelSyncPush.
 */
package hr.valvidor.dalcamtrap.field.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hr.valvidor.dalcamtrap.field.FieldApp
import hr.valvidor.dalcamtrap.field.data.Session
import hr.valvidor.dalcamtrap.field.data.api.ProjectDto
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the Application subclass is not FieldApp, so the view model only works
     * inside that application.
     */
    private val repo = (app as FieldApp).container.repository

    /**
     * Until the repository emits, session is an empty Session(), so project-dependent actions see
     * a null projectId and return early. The upstream stays collected for five seconds after the
     * last subscriber leaves.
     */
    val session = repo.session.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Session())

    private val _busy = MutableStateFlow(false)
    /**
     * A single flag shared by every long operation; each one sets it at its start and clears it at
     * its end.
     */
    val busy = _busy.asStateFlow()

    private val _message = MutableStateFlow<UiMessage?>(null)
    val message = _message.asStateFlow()

    private val _projects = MutableStateFlow<List<ProjectDto>>(emptyList())
    val projects = _projects.asStateFlow()

    /**
     * flatMapLatest cancels the previous project's station flow when the session changes, and a
     * null project yields an empty list instead of a query.
     */
    val stations = session.flatMapLatest { session ->
        val projectId = session.projectId
        if (projectId == null) flowOf(emptyList()) else repo.stations(projectId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starts at 0 and then follows the repository's live count of queued outbox items.
     */
    val pendingCount = repo.pendingOutboxCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Non-null when user must confirm before uploading local new stations/visits/uploads. */
    private val _syncPushConfirm = MutableStateFlow<String?>(null)
    /**
     * Holds the description text shown for confirmation; null means no confirmation is pending.
     */
    val syncPushConfirm = _syncPushConfirm.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    fun login(baseUrl: String, username: String, password: String) {
        viewModelScope.launch {
            _busy.value = true
            repo.login(baseUrl, username, password)
                .onSuccess {
                    _message.value = UiMessage("Prijava uspješna.")
                    // Runs as its own coroutine, so busy is already false again while projects are
                    // still loading.
                    refreshProjects()
                }
                .onFailure { _message.value = UiMessage(it.message ?: "Greška", isError = true) }
            _busy.value = false
        }
    }

    suspend fun logout() = repo.logout()

    fun refreshProjects() {
        viewModelScope.launch {
            // On failure the previous project list stays in place and only a message is posted.
            repo.loadProjects()
                .onSuccess { _projects.value = it }
                .onFailure { _message.value = UiMessage(it.message ?: "Greška projekata", isError = true) }
        }
    }

    fun selectProject(id: Int, name: String) {
        viewModelScope.launch {
            repo.selectProject(id, name)
            // Runs only after selectProject has finished, and gets the chosen id passed in,
            // because session.value may still hold the previous project at that point.
            refreshStationList(id)
        }
    }

    fun refreshStationList(chosenProjectId: Int? = null) {
        // Captured before launching, so a later project switch does not change which list is
        // refreshed. A passed id wins over the session's.
        val projectId = chosenProjectId ?: session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            repo.refreshStationList(projectId)
                .onSuccess { _message.value = UiMessage("Lista lokacija osvježena.") }
                .onFailure { _message.value = UiMessage(it.message ?: "Greška", isError = true) }
            _busy.value = false
        }
    }

    fun setSelected(id: Int, selected: Boolean) {
        // Fire-and-forget, with no busy flag and no message.
        viewModelScope.launch { repo.setStationSelected(id, selected) }
    }

    fun syncPull() {
        val projectId = session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            repo.syncPullSelected(projectId)
                .onSuccess { _message.value = UiMessage("Povučeno lokacija: $it") }
                .onFailure { _message.value = UiMessage(it.message ?: "Sync greška", isError = true) }
            _busy.value = false
        }
    }

    fun requestSyncPush() {
        viewModelScope.launch {
            // With nothing pending, the summary is shown as a plain message and no confirmation is
            // requested.
            val summary = repo.pendingPushSummary()
            if (summary.isEmpty) {
                _message.value = UiMessage(summary.description())
            } else {
                _syncPushConfirm.value = summary.description()
            }
        }
    }

    fun cancelSyncPush() {
        _syncPushConfirm.value = null
    }

    /** Discards pending local data of the current project. */
    fun resetPendingNewData() {
        val projectId = session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            // Wrapped in runCatching because the repository call returns a plain value, and its
            // result text becomes the message. On success any pending push confirmation is closed.
            runCatching { repo.resetPendingNewData(projectId) }
                .onSuccess {
                    _syncPushConfirm.value = null
                    _message.value = UiMessage(it)
                }
                .onFailure { _message.value = UiMessage(it.message ?: "Reset nije uspio.", isError = true) }
            _busy.value = false
        }
    }

    fun confirmSyncPush() {
        val projectId = session.value.projectId ?: return
        // Cleared before the push starts, so the confirmation disappears immediately even while
        // the push is still running.
        _syncPushConfirm.value = null
        viewModelScope.launch {
            _busy.value = true
            repo.syncPush(projectId)
                .onSuccess { _message.value = UiMessage(it) }
                .onFailure { _message.value = UiMessage(it.message ?: "Push greška", isError = true) }
            _busy.value = false
        }
    }

    /**
     * Skips requestSyncPush and pushes without asking for confirmation.
     */
    fun syncPush() = confirmSyncPush()

    fun saveNotes(stationId: Int, notes: String) {
        viewModelScope.launch {
            repo.saveStationNotes(stationId, notes)
            // Posted only after the local save has returned.
            _message.value = UiMessage("Napomena spremljena na mobitel.")
        }
    }

    fun createVisit(stationId: Int, notes: String) {
        viewModelScope.launch {
            repo.queueVisit(stationId, notes)
            _message.value = UiMessage("Obilazak u outboxu.")
        }
    }

    /** Aggregates edits; shares busy/progress and one summary message. */
    fun saveStationEdits(
        stationId: Int,
        notes: String?,
        photoUris: List<Uri>,
        track: Pair<Uri, String>?,
        visitNotes: String?,
        visitDateIso: String?,
        visitTimeHm: String?
    ) {
        // Without a project the whole edit is dropped, and no message is posted.
        val projectId = session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            // Each step runs independently and adds its error text here, so one failure does not
            // stop the later steps. For example, with two photos where the second fails, the
            // notes, the first photo and the visit are still saved, and the result is one error
            // line.
            val errors = mutableListOf<String>()
            if (notes != null) {
                runCatching { repo.saveStationNotes(stationId, notes) }
                    .onFailure { errors += (it.message ?: "Napomena") }
            }
            // Photos upload one after another in list order.
            photoUris.forEach { uri ->
                repo.uploadPhoto(stationId, projectId, uri)
                    .onFailure { errors += (it.message ?: "Slika") }
            }
            track?.let { (uri, name) ->
                repo.uploadTrackFile(stationId, projectId, uri, name)
                    .onFailure { errors += (it.message ?: "Track") }
            }
            // A visit is queued only when a date is given. Its notes default to empty, and the
            // time may be null.
            if (visitDateIso != null) {
                runCatching {
                    // take(10) keeps the yyyy-MM-dd part of an ISO date-time string. A malformed
                    // date throws inside runCatching and is reported as one of the errors.
                    val date = LocalDate.parse(visitDateIso.take(10))
                    repo.queueVisit(stationId, visitNotes.orEmpty(), date, visitTimeHm)
                }.onFailure { errors += (it.message ?: "Obilazak") }
            }
            _busy.value = false
            // A single summary message is posted, with all collected errors joined by newlines.
            _message.value = if (errors.isEmpty()) {
                UiMessage("Izmjene spremljene.")
            } else {
                UiMessage(errors.joinToString("\n"), isError = true)
            }
        }
    }

    fun createLocalStation(
        name: String,
        lat: Double,
        lon: Double,
        visitDateIso: String?,
        visitTimeHm: String? = null,
        microlocationCode: Int? = null,
        onDone: (Boolean) -> Unit = {}
    ) {
        // onDone(false) is called synchronously when there is no project. Otherwise it is called
        // only after the coroutine finishes.
        val projectId = session.value.projectId ?: run {
            onDone(false)
            return
        }
        viewModelScope.launch {
            _busy.value = true
            val result = runCatching {
                // Parsing happens inside runCatching, so a bad date counts as a failed creation
                // and reaches onDone as false.
                val date = visitDateIso?.take(10)?.let { LocalDate.parse(it) }
                // The repository call is moved off the main thread. Busy, the message and onDone
                // are all set back in viewModelScope.
                withContext(Dispatchers.IO) {
                    repo.createLocalStation(
                        projectId,
                        name,
                        lat,
                        lon,
                        date,
                        visitTimeHm,
                        microlocationCode
                    )
                }
            }
                .onSuccess { _message.value = UiMessage("Nova lokacija spremljena na mobitel.") }
                .onFailure { _message.value = UiMessage(it.message ?: "Greška", isError = true) }
            _busy.value = false
            // Called after busy is cleared, so the caller can, for example, close a form knowing
            // whether the save succeeded.
            onDone(result.isSuccess)
        }
    }

    fun deleteLocalStation(stationId: Int) {
        viewModelScope.launch {
            // Runs without the busy flag, and only the outcome message reports completion.
            runCatching { repo.deleteLocalStation(stationId) }
                .onSuccess { _message.value = UiMessage("Lokalna lokacija obrisana.") }
                .onFailure { _message.value = UiMessage(it.message ?: "Brisanje nije uspjelo.", isError = true) }
        }
    }

    fun uploadPhoto(stationId: Int, uri: Uri) {
        // Unlike the photo uploads in saveStationEdits, this reports its own success or failure
        // message for the single file.
        val projectId = session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            repo.uploadPhoto(stationId, projectId, uri)
                .onSuccess { _message.value = UiMessage("Slika uploadana.") }
                .onFailure { _message.value = UiMessage(it.message ?: "Upload greška", isError = true) }
            _busy.value = false
        }
    }

    fun uploadTrack(stationId: Int, uri: Uri, name: String) {
        val projectId = session.value.projectId ?: return
        viewModelScope.launch {
            _busy.value = true
            repo.uploadTrackFile(stationId, projectId, uri, name)
                .onSuccess { _message.value = UiMessage("Track uploadan.") }
                .onFailure { _message.value = UiMessage(it.message ?: "Track greška", isError = true) }
            _busy.value = false
        }
    }

    fun checkUpdate() {
        viewModelScope.launch {
            repo.checkAppUpdate()
                .onSuccess {
                    val latest = it.latest
                    // The local val allows a smart cast. A flag that is true without a latest
                    // release is treated as up to date.
                    if (it.updateAvailable && latest != null) {
                        _message.value = UiMessage("Dostupna nova verzija ${latest.versionName}. Download: ${latest.downloadUrl}")
                    } else {
                        _message.value = UiMessage("App je ažuriran.")
                    }
                }
                .onFailure { _message.value = UiMessage(it.message ?: "Update check greška", isError = true) }
        }
    }
}
