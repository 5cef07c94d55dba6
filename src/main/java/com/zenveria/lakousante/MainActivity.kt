package com.zenveria.lakousante

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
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

    private lateinit var store: Store
    private lateinit var api: LsApi
    private lateinit var engine: AiEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        store = Store(applicationContext)
        api = LsApi(store)
        engine = AiEngine(applicationContext, store, api)
        setContent {
            LakouTheme {
                // A stored token skips the login screen at startup.
                var signedIn by remember { mutableStateOf(store.token != null) }
                var mode by remember { mutableStateOf("home") }
                var active by remember { mutableStateOf<Visit?>(null) }
                var visits by remember { mutableStateOf(store.visits()) }
                var loginBusy by remember { mutableStateOf(false) }
                var loginError by remember { mutableStateOf<String?>(null) }
                var aiState by remember { mutableStateOf("unavailable") }
                var pendingMb by remember { mutableStateOf<Int?>(null) }
                var online by remember { mutableStateOf(engine.online()) }
                var syncing by remember { mutableStateOf(false) }
                var banner by remember { mutableStateOf<String?>(null) }
                val scope = rememberCoroutineScope()

                // Sends unsynced visits and merges the server's updates since the last sync.
                suspend fun sync(quiet: Boolean = false) {
                    // The syncing flag blocks a second overlapping run, such as a manual tap
                    // during the quiet sync after sign-in. Being offline or signed out skips the
                    // run without a banner.
                    if (syncing || !engine.online() || store.token == null) return
                    syncing = true
                    try {
                        val local = store.visits().filter { !it.synced }
                        // With no previous sync, the request asks for updates from the last 14
                        // days (14 × 86400 = 1,209,600 seconds before now).
                        val since = store.lastSync.ifBlank { Instant.now().minusSeconds(14 * 86400).toString() }
                        val resp = api.sync(local, since)
                        val savedArr = resp.optJSONArray("saved")
                        // A missing saved array counts as nothing saved, so no visit is marked
                        // synced.
                        val saved = if (savedArr != null) (0 until savedArr.length()).map { savedArr.getString(it) }.toSet() else emptySet()
                        val updArr = resp.optJSONArray("updates")
                        val updates = if (updArr != null) {
                            (0 until updArr.length()).associate {
                                // Updates are keyed by uuid, so if a uuid repeats, the later entry
                                // wins.
                                val u = updArr.getJSONObject(it); u.getString("uuid") to u
                            }
                        } else emptyMap()
                        // This re-reads the store instead of reusing the local list, so synced
                        // visits also get server updates. A visit keeps its status and note when
                        // there is no update for its uuid.
                        val merged = store.visits().map { v ->
                            val u = updates[v.uuid]
                            v.copy(
                                synced = v.synced || saved.contains(v.uuid),
                                status = u?.optString("status") ?: v.status,
                                supervisorNote = u?.optString("supervisor_note") ?: v.supervisorNote,
                            )
                        }
                        store.save(merged)
                        // The next sync starts from the server's clock when it sends one, and from
                        // the phone's clock otherwise.
                        store.lastSync = resp.optString("serverTime", Instant.now().toString())
                        visits = store.visits()
                        if (!quiet) banner = if (local.isEmpty()) "Up to date."
                            else "${saved.size} visit(s) synced. Names stayed on this phone."
                    } catch (e: ApiException) {
                        // A signed_out error clears the stored session and returns to the login
                        // screen. Other API errors keep the user signed in.
                        if (e.code == "signed_out") { store.signOut(); signedIn = false }
                        if (!quiet) banner = "Sync failed: ${e.message}"
                    } catch (e: Exception) {
                        if (!quiet) banner = "Sync failed: no connection to the server."
                    } finally { syncing = false }
                }

                // This runs on first composition and on every change of signedIn. After a login it
                // refreshes the network and AI status and syncs without a banner.
                LaunchedEffect(signedIn) {
                    if (signedIn) {
                        online = engine.online()
                        aiState = engine.status()
                        sync(quiet = true)
                    }
                }

                if (!signedIn) {
                    LoginScreen(loginBusy, loginError) { u, p ->
                        loginBusy = true; loginError = null
                        scope.launch {
                            try {
                                val r = api.login(u, p)
                                store.token = r.getString("token")
                                val user = r.optJSONObject("user")
                                store.userName = user?.optString("name").orEmpty()
                                store.userZone = user?.optString("zone").orEmpty()
                                signedIn = true
                            } catch (e: ApiException) {
                                loginError = e.message
                            } catch (e: Exception) {
                                loginError = "Can't reach the server. Check the connection."
                            } finally { loginBusy = false }
                        }
                    }
                    // While signed out, only the login screen is composed and nothing below this
                    // line runs.
                    return@LakouTheme
                }

                // Back is intercepted only away from home. On home the system handles it as usual.
                BackHandler(enabled = mode != "home") { mode = "home" }

                // If mode is detail but no visit is active, nothing is drawn.
                when (mode) {
                    "new" -> NewVisitScreen(
                        engine = engine,
                        zone = store.userZone,
                        onCancel = { mode = "home" },
                        onDone = { v ->
                            store.upsert(v)
                            visits = store.visits()
                            banner = if (engine.online()) "Visit saved. Syncing…"
                                     else "Visit saved on the phone. It will sync when there is signal."
                            mode = "home"
                            scope.launch { sync(true) }
                        },
                        onScore = { visitUuid, age, sex, zone, answers, language ->
                            api.score(visitUuid, age, sex, zone, answers, language)
                        }
                    )
                    "detail" -> active?.let { v -> VisitDetailScreen(v) { mode = "home" } }
                    else -> HomeScreen(
                        HomeState(
                            userName = store.userName,
                            userZone = store.userZone,
                            aiState = aiState,
                            pendingMb = pendingMb,
                            online = online,
                            syncing = syncing,
                            lastSync = store.lastSync,
                            banner = banner
                        ),
                        visits = visits,
                        onNew = { banner = null; mode = "new" },
                        onOpen = { v -> active = v; mode = "detail" },
                        onSync = { scope.launch { sync() } },
                        onPrepareOffline = {
                            // Downloads the on-device model; pendingMb tracks the progress.
                            pendingMb = 0
                            scope.launch {
                                val ok = engine.downloadModel { mb -> pendingMb = mb }
                                // On failure the state comes from the engine, which may report a
                                // partial download.
                                aiState = if (ok) "ready" else engine.status()
                                banner = if (ok) "Offline model downloaded (on-device scoring ready)."
                                         else "Download paused/failed. Keep WiFi on and tap again to resume."
                            }
                        },
                        onSignOut = { scope.launch { engine.tryFlush() }; store.signOut(); signedIn = false }
                    )
                }
            }
        }
    }
}
