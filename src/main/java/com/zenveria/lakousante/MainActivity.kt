/*
 * Runs the app's single activity: it builds the Store, LsApi and AiEngine once, then hosts a
 * Compose UI whose screen is picked from remembered state. A login gate comes first; once signed
 * in, a mode string chooses between the home, new-visit and detail screens. Remembered
 * MutableState holders are passed into suspend helpers such as sync, which write their results
 * back so the UI recomposes. Sync sends unsynced visits, merges the server's saved and updated
 * records into the store, and refreshes the shown list. It returns at once while another sync is
 * running, when the engine reports offline, or when no token is stored.
 */
package com.zenveria.lakousante

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenveria.lakousante.ui.HomeScreen
import com.zenveria.lakousante.ui.HomeState
import com.zenveria.lakousante.ui.LakouTheme
import com.zenveria.lakousante.ui.LoginScreen
import com.zenveria.lakousante.ui.NewVisitScreen
import com.zenveria.lakousante.ui.VisitDetailScreen
import java.time.Instant
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    lateinit var store: Store
    lateinit var api: LsApi
    lateinit var engine: AiEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The order matters because api needs the store and engine needs both; the lateinit fields
        // must be set before setContent reads them.
        store = Store(applicationContext)
        api = LsApi(store)
        engine = AiEngine(applicationContext, store, api)
        setContent {
            LakouTheme {
                // The initial sign-in state comes from whether a token is stored, and remember
                // reads it only once while this composition lives.
                val signedIn = remember { mutableStateOf(store.token != null) }
                // The branch below handles "new" and "detail"; any other value, including "home",
                // shows the home screen.
                var mode by remember { mutableStateOf("home") }
                var active by remember { mutableStateOf<Visit?>(null) }
                val visits = remember { mutableStateOf(store.visits()) }
                val loginBusy = remember { mutableStateOf(false) }
                val loginError = remember { mutableStateOf("") }
                val modelStatus = remember { mutableStateOf("unavailable") }
                // Null means no download progress is being shown; onPrepareOffline sets it to 0
                // when a download starts.
                val downloadPct = remember { mutableStateOf<Int?>(null) }
                val online = remember { mutableStateOf(engine.online()) }
                val syncing = remember { mutableStateOf(false) }
                val message = remember { mutableStateOf("") }
                val scope = rememberCoroutineScope()

                // This runs on first composition and on every change of signedIn. After a login it
                // refreshes the network and AI status, starts the polling loop and syncs without a banner.
                LaunchedEffect(signedIn.value) {
                    // A sign-out also restarts this effect, but with signedIn false it does
                    // nothing.
                    if (signedIn.value) {
                        signedInSync(this@MainActivity, online, modelStatus, syncing, visits, message, signedIn)
                        online.value = engine.online()
                        modelStatus.value = if (engine.ready()) engine.modelStatus() else "off"
                        sync(this@MainActivity, syncing, visits, message, signedIn, quiet = true)
                    }
                }

                if (!signedIn.value) {
                    // An empty error string is turned into null, so the login screen gets no error
                    // to show.
                    LoginScreen(loginBusy.value, loginError.value.ifEmpty { null }) { u, p ->
                        loginBusy.value = true; loginError.value = ""
                        scope.launch { login(u, p, signedIn, loginError, loginBusy) }
                    }
                    // Returning from the theme lambda skips everything below, so none of the
                    // signed-in UI composes while signed out.
                    return@LakouTheme
                }

                // Back from the new-visit or detail screen returns home; on home the handler is
                // disabled, so the system back behaviour applies.
                BackHandler(enabled = mode != "home") { mode = "home" }

                // In "detail" mode with no active visit, nothing is drawn.
                when (mode) {
                    "new" -> NewVisitScreen(
                        engine = engine,
                        zone = store.userZone,
                        onCancel = { mode = "home" },
                        onDone = { v ->
                            store.upsert(v)
                            visits.value = store.visits()
                            message.value = if (engine.online()) "Visit saved. Syncing…"
                                     else "Visit saved on the phone. It will sync when there is signal."
                            mode = "home"
                            scope.launch { sync(this@MainActivity, syncing, visits, message, signedIn, true) }
                        },
                        onScore = { note, name, lang, ageBand, sex, pregnant ->
                            structure(note, name, lang, ageBand, sex, pregnant)
                        }
                    )
                    "detail" -> active?.let { v -> VisitDetailScreen(v) { mode = "home" } }
                    else -> HomeScreen(
                        HomeState(
                            user = store.userName,
                            zone = store.userZone,
                            modelStatus = modelStatus.value,
                            downloadPct = downloadPct.value,
                            online = online.value,
                            syncing = syncing.value,
                            lastSync = store.lastSync,
                            message = message.value.ifEmpty { null }
                        ),
                        visits = visits.value,
                        onNew = { message.value = ""; mode = "new" },
                        onOpen = { v -> active = v; mode = "detail" },
                        onSync = { scope.launch { syncVisits(syncing, visits, message, signedIn) } },
                        onPrepareOffline = {
                            // Downloads the on-device model; downloadPct tracks the progress.
                            downloadPct.value = 0
                            scope.launch { downloadModel(downloadPct, modelStatus, message) }
                        },
                        // The logout request carries the token, so the store signs out after it.
                        onSignOut = { scope.launch { logoutFromServer(); store.signOut(); signedIn.value = false } }
                    )
                }
            }
        }
    }

    /**
     * These setters write a given state holder, and every composable that reads its value
     * recomposes.
     */
    fun setSignedIn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setLoginError(state: MutableState<String>, value: String) { state.value = value }
    fun setLoginBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setDownloadPct(state: MutableState<Int?>, value: Int?) { state.value = value }
    fun setMessage(state: MutableState<String>, value: String) { state.value = value }

    /** The same sync; quiet marks one started automatically, which shows no message. */
    suspend fun sync(
        syncing: MutableState<Boolean>, visits: MutableState<List<Visit>>, message: MutableState<String>,
        signedIn: MutableState<Boolean>, quiet: Boolean,
    ) = sync(this, syncing, visits, message, signedIn, quiet)

    /**
     * The companion's sync receives the activity explicitly and uses with(activity) to reach its
     * store, api and engine.
     */
    companion object {
        // Sends unsynced visits and merges the server's updates since the last sync.
        suspend fun sync(
            activity: MainActivity, syncing: MutableState<Boolean>, visits: MutableState<List<Visit>>,
            message: MutableState<String>, signedIn: MutableState<Boolean>, quiet: Boolean = false,
        ): Unit = with(activity) {
            // The syncing flag stops a button press and an automatic sync from overlapping while
            // one is suspended on the network call.
            if (syncing.value || !engine.online() || store.token == null) return
            syncing.value = true
            try {
                val local = store.visits().filter { !it.synced }
                // With no stored lastSync, the request asks for the last 14 days: 14 × 86400 =
                // 1,209,600 seconds before now.
                val since = store.lastSync.ifBlank { Instant.now().minusSeconds(14 * 86400).toString() }
                val resp = api.sync(local, since)
                val savedArr = resp.optJSONArray("saved")
                // These are the uuids the server confirmed it saved; if the array is missing, no
                // visit gets marked as synced.
                val saved = if (savedArr != null) (0 until savedArr.length()).map { savedArr.getString(it) }.toSet() else emptySet()
                val updArr = resp.optJSONArray("updates")
                val updates = if (updArr != null) {
                    (0 until updArr.length()).associate {
                        // If a uuid appears twice, associate keeps the last entry.
                        val u = updArr.getJSONObject(it); u.getString("uuid") to u
                    }
                } else emptyMap()
                // This re-reads the store instead of reusing the local list, so synced
                // visits also get server updates. A visit keeps its status and note when
                // there is no update for its uuid, or the update leaves that field out.
                val merged = store.visits().map { v ->
                    val u = updates[v.uuid]
                    v.copy(
                        synced = v.synced || saved.contains(v.uuid),
                        status = u?.optString("status", null) ?: v.status,
                        supervisorNote = u?.optString("supervisor_note", null) ?: v.supervisorNote,
                    )
                }
                store.save(merged)
                // The server's time is stored when given, so the next request uses the server
                // clock; otherwise the phone's current time is used.
                store.lastSync = resp.optString("serverTime", Instant.now().toString())
                // The list is re-read so the UI shows exactly what was saved.
                visits.value = store.visits()
                // The count is of saved uuids, not local visits: with 3 unsynced visits and 2
                // confirmed, the message reads "2 visit(s) synced".
                if (!quiet) message.value = if (local.isEmpty()) "Up to date."
                    else "${saved.size} visit(s) synced. Names stayed on this phone."
            } catch (e: ApiException) {
                // Clearing the session and setting signedIn to false sends the UI back to the
                // login gate.
                if (e.code == "signed_out") { store.signOut(); signedIn.value = false }
                if (!quiet) message.value = "Sync failed: ${e.message}"
            } catch (e: Exception) {
                if (!quiet) message.value = "Sync failed: no connection to the server."
            } finally { syncing.value = false }
        }
    }
}
