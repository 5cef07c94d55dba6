/*
 * Drives AiEngine.structure with a demo session prepared before each test. Each test then checks
 * which source answered, the urgency and follow-up days it settled on, and the trace lines that
 * explain the route taken.
 */
package com.zenveria.lakousante

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs before JobsTest (surefire's runOrder is alphabetical), so Gemini Nano is not downloaded yet.
 */
@RunWith(RobolectricTestRunner::class)
class AiEngineTest {
    /**
     * The init block runs before the property initializers below it, so start has set the
     * lakousante.server property before LsApi exists.
     */
    init { TestServer.start() }
    private val store = Store(context)
    private val api = LsApi(store)
    private val engine = AiEngine(context, store, api)

    @Before
    fun signIn() = runBlocking {
        setOnline(true)
        val r = api.login("demo", "lakou-demo")
        // Writing the token and config straight into Store gives the engine a session without
        // going through the sign-in screen.
        store.token = r.getString("token")
        store.configJson = r.getJSONObject("config").toString()
    }

    private fun structure(note: String, lang: String = "en") = runBlocking { engine.structure(note, "", lang, "0-4", "m", false) }

    @Test
    fun aRaiseBelowReferNowKeepsTheModelsFollowUp() {
        val r = structure("Blood in the stool for 4 days.")
        assertEquals("refer_24h", r.answer.urgency)
        // The raise stops at refer_24h rather than refer_now, so the follow-up of 4 days is kept;
        // the model's integer comes from the first number in the note.
        assertEquals(4, r.answer.followUpDays)
        assertEquals("in_cloud", r.source)
    }

    @Test
    fun aCreoleNoteGoesToTheCloud() {
        val r = structure("Li gen lafyèv.", lang = "ht")
        assertEquals("in_cloud", r.source)
        // The trace names the inference mode, which proves that a Creole note asks for
        // PREFER_IN_CLOUD.
        assertTrue(r.trace.any { "PREFER_IN_CLOUD" in it })
    }

    @Test
    fun offlineWithoutTheModelOnlyTheChecklistRuns() {
        setOnline(false)
        val r = structure("He has fits.")
        assertEquals("manual", r.source)
        assertEquals(listOf("refer_now", "Convulsions"), listOf(r.answer.urgency, r.answer.dangerSigns.single()))
        // With no network and no model, the checklist alone maps fits to a single Convulsions sign
        // at refer_now.
        assertTrue(r.trace.last().startsWith("Offline and no on-device model"))
    }

    @Test
    fun aFailedAppCheckTokenFallsBackToTheChecklist() {
        // Logging out ends the session, so the App Check token fetch fails and the engine falls
        // back to the checklist.
        runBlocking { api.logout() }
        val r = structure("He has fits.")
        assertEquals("manual", r.source)
        // Passing the last trace line as the assertion message prints it if the check fails.
        assertTrue(r.trace.last(), r.trace.last().startsWith("The AI did not answer"))
    }
}
