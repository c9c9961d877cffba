/*
 * Test harness: MockWebServer stands for the project server (answers by path, records what the app
 * sent), the session is seeded through the app's own SessionStore before MainActivity starts, and
 * screenshots of the window go to target/screenshots.
 */
package hr.valvidor.dalcamtrap.field

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

const val PROJECTS = """{"ok":true,"projects":[{"id":1,"name":"Učka"},{"id":2,"name":"Velebit"}]}"""
const val STATIONS_1 = """{"ok":true,"project_id":1,"stations":[
 {"id":11,"code":"UC-01","name":"Poklon","latitude":45.28,"longitude":14.2,"is_active":true,"last_visit_date":"2026-05-01","notes":"server note","map_color":"red","map_color_hex":"#e53935"},
 {"id":12,"code":"UC-02","name":"Vojak","latitude":45.27,"longitude":14.21,"is_active":false,"notes":"","map_color_hex":"#1e88e5"}]}"""
const val STATIONS_2 = """{"ok":true,"project_id":2,"stations":[
 {"id":21,"code":"VE-01","name":"Zavižan","latitude":44.81,"longitude":14.97,"is_active":true,"notes":""}]}"""

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-hdpi")
abstract class AppTest {
    val app: FieldApp = ApplicationProvider.getApplicationContext()
    val repo get() = app.container.repository
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val routes = mutableMapOf<String, () -> MockResponse>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val path = request.path.orEmpty().removePrefix("/")
                val key = routes.keys.filter { path.startsWith(it) }.maxByOrNull { it.length }
                return key?.let { routes.getValue(it)() } ?: json("""{"ok":false,"error":"no route $path"}""", 404)
            }
        }
    }

    /** Session seeded before the activity starts: token and project, or (token = "") logged out. */
    open val token = "tok"
    open val projectId: Int? = 1

    /** Effects' context; the default resumes a rememberCoroutineScope coroutine on the thread that ended its
     *  suspend call (off main). A test whose job navigates after one (logout) uses a StandardTestDispatcher. */
    open val effectContext: CoroutineContext get() = EmptyCoroutineContext
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createAndroidComposeRule(MainActivity::class.java, effectContext)
    @get:org.junit.Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // AndroidViewModelFactory keeps the first test's Application in a static field, so later
            // tests' AppViewModel would use a stale FieldApp and database; clear it per test.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            route("api/mobile/projects/", PROJECTS)
            route("api/mobile/stations/?project_id=1", STATIONS_1)
            route("api/mobile/stations/?project_id=2", STATIONS_2)
            server.start()
            seed(token, projectId)
        }
        override fun after() = server.shutdown()
    }).around(compose)

    fun url() = server.url("/").toString().trimEnd('/')

    fun seed(token: String, projectId: Int?) {
        val store = app.container.sessionStore
        runBlocking {
            store.clearAuth()
            store.saveLogin(url(), "ranger", token)
            if (projectId != null) store.saveProject(projectId, if (projectId == 1) "Učka" else "Velebit")
        }
        if (token.isNotBlank()) app.container.apiClient.configure(url(), token)
    }

    fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun route(path: String, body: String, code: Int = 200) { routes[path] = { json(body, code) } }

    fun sent(path: String) = requests.filter { it.path.orEmpty().removePrefix("/").startsWith(path) }

    fun waitForText(text: String, ms: Long = 10_000) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun SemanticsNodeInteraction.screenshot(name: String) {
        compose.waitForIdle()
        drawWindowTo(File(File("target/screenshots").apply { mkdirs() }, name))
    }

    fun screenshot(name: String) = compose.onRoot().screenshot(name)
}

/** Draws the window that holds the node (activity or dialog) and writes a PNG. */
fun SemanticsNodeInteraction.drawWindowTo(file: File) {
    val view = (fetchSemanticsNode().root as ViewRootForTest).view.rootView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
