/*
 * Each test launches MainActivity under Robolectric against the server process and drives the
 * Compose UI by visible text and content descriptions. It then checks the Store, the server's data
 * file or the activity's own methods. Reading store builds a new Store each time, so assertions
 * see what the app wrote. The Before step starts the server once per JVM and marks the phone
 * online.
 */
package com.zenveria.lakousante

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One short test a job, through MainActivity, with the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class JobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val store get() = Store(context)

    @Before
    fun online() {
        TestServer.start()
        setOnline(true)
    }

    private fun launch(): MainActivity {
        // ActivityScenario.onActivity runs synchronously on the main thread, so activity is set
        // before launch returns.
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    /**
     * Builds a manual follow_up visit with patient code P-7; only the uuid and patient name change
     * between tests.
     */
    private fun visit(uuid: String, name: String) = Visit(
        uuid, name, "P-7", "0-4", "m", false, "Milot", "2026-12-01T10:00:00Z", "Cough for 2 days.", "en",
        "follow_up", emptyList(), listOf("cough"), "Cough, no danger sign.", 2, "manual", 5, 0, listOf("Checklist only.")
    )

    @Test
    fun startShowsSignInWithoutASessionAndHomeWithAStoredOne() {
        // With no stored token the first launch shows the sign-in screen. After signIn stores a
        // session, the second launch goes straight to the visit list.
        val first = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Sign in").assertExists()
        compose.signIn()
        first.close()
        launch()
        compose.waitFor("My visits")
        compose.onNodeWithText("Marie Joseph").assertExists()
    }

    @Test
    fun signInWithTheDemoAccountAndAWrongPassword() {
        launch()
        compose.onNodeWithText("Username").performTextInput("demo")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        // The wrong password must show its error first; the demo sign-in after it must still work.
        compose.waitFor("Wrong username or password.")
        compose.signIn()
        // Sign-in stores the user's zone and the server's config, whose appCheck value is custom.
        assertEquals("Limonade", store.userZone)
        assertEquals("custom", JSONObject(store.configJson).getString("appCheck"))
    }

    @Test
    fun newVisitFromASampleIsStructuredSavedAndListed() {
        launch()
        compose.signIn()
        compose.onNodeWithText("New visit").performClick()
        // Picking the first sample fills the note; structuring it must reach refer_now with the
        // two breathing signs.
        compose.onNodeWithText(Health.SAMPLES[0].label).performClick()
        compose.onNodeWithText("Structure the note").performScrollTo().performClick()
        compose.waitFor("Save visit")
        compose.onNodeWithText("Save visit").performScrollTo().performClick()
        compose.waitFor("Luc Duval")
        // single() also proves that saving added exactly one visit.
        val saved = store.visits().single()
        assertEquals("refer_now", saved.urgency)
        assertEquals(listOf("Chest indrawing", "Fast or difficult breathing"), saved.dangerSigns)
    }

    @Test
    fun structuringRaisesUrgencyToTheChecklistFloorOrRunsTheChecklistAlone() = runBlocking {
        launch().run {
            compose.signIn()
            // The stiff-neck sign sets a refer_now floor; the raise zeroes the follow-up days and
            // is recorded in the trace.
            val r = structure("The child has a stiff neck since this morning.", "", "en", "0-4", "f", false)
            assertEquals("refer_now", r.answer.urgency)
            assertEquals(0, r.answer.followUpDays)
            assertEquals(listOf("Stiff neck"), r.answer.dangerSigns)
            assertTrue(r.trace.any { "urgency was raised" in it })
        }
        // An empty config has no Firebase keys, so a new engine skips the AI and only the
        // checklist runs.
        store.configJson = "{}"
        val r = AiEngine(context, store, LsApi(store)).structure("Fever and fits.", "", "en", "0-4", "f", false)
        assertEquals("manual", r.source)
        assertEquals("Firebase keys are not set on the server yet, so only the checklist ran.", r.trace.last())
    }

    @Test
    fun dictationLandsInTheNote() {
        val activity = launch()
        compose.signIn()
        compose.onNodeWithText("New visit").performClick()
        compose.onNodeWithContentDescription("Dictate").performScrollTo().performClick()
        // Robolectric records the speech intent instead of starting it; sending back a result
        // stands for what the recognizer heard.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("the baby has fits"))
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, heard)
        compose.waitFor("the baby has fits")
    }

    @Test
    fun aRowOpensItsVisitDetail() {
        // The visit is stored before launch and must appear in the list after sign-in.
        store.upsert(visit("v-detail", "Rose Alexis"))
        launch()
        compose.signIn()
        compose.onNodeWithText("Rose Alexis").performClick()
        compose.onNodeWithText("Cough, no danger sign.").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("My visits")
    }

    @Test
    fun syncSendsVisitsWithoutNamesBringsReviewsAndSignsOutAnEndedSession() {
        store.upsert(visit("v-sync", "Jean Pierre"))
        launch()
        compose.signIn()
        // Sync starts on its own after sign-in, so the test waits up to 15 seconds for the synced
        // flag.
        compose.waitUntil(15_000) { store.visits().single().synced }
        val sent = TestServer.data().getJSONObject("visits").getJSONObject("v-sync")
        assertEquals("demo", sent.getString("agent"))
        assertEquals("P-7", sent.getJSONObject("visit").getString("patientCode"))
        // The server's copy carries the agent and the patient code but no patient name.
        assertFalse(sent.getJSONObject("visit").has("patientName"))

        // review runs the server script to set a status and note, which the next sync brings into
        // the Store.
        TestServer.review("v-sync", "reviewed", "Seen at the clinic.")
        compose.onNodeWithText("Sync now").performClick()
        compose.waitFor("Review: reviewed")
        assertEquals("Seen at the clinic.", store.visits().single().supervisorNote)

        // Emptying the sessions map ends the session on the server. The next sync is then refused,
        // the app returns to sign-in and the token is cleared.
        TestServer.dataFile.writeText(TestServer.data().put("sessions", JSONObject()).toString())
        compose.onNodeWithText("Sync now").performClick()
        compose.waitFor("Fill in the demo account")
        assertNull(store.token)
    }

    @Test
    fun getGeminiNanoShowsProgressThenOnDeviceAnswers() = runBlocking {
        val activity = launch()
        compose.signIn()
        compose.waitFor("Gemini Nano: downloadable")
        // Pressing the button must move the model from downloadable to available.
        compose.onNodeWithText("Get Gemini Nano").performClick()
        compose.waitFor("Gemini Nano is ready on this phone.")
        compose.onNodeWithText("Gemini Nano: available").assertExists()

        val percents = mutableListOf<Int?>()
        // A MutableState that logs every value written to it, so the progress percentages can be
        // checked in order.
        val pct = object : MutableState<Int?> by mutableStateOf(null) {
            override var value: Int? = null
                set(v) { field = v; percents += v }
        }
        activity.downloadModel(pct, mutableStateOf(""), mutableStateOf(""))
        // The four progress steps report a quarter of the bytes each, after a 0 at the start; null
        // clears the bar at the end.
        assertEquals(listOf(0, 25, 50, 75, 100, null), percents)
        val r = activity.structure("Cough for two days.", "", "en", "5-14", "m", false)
        // Once the model is available, this note is answered on the device.
        assertEquals("on_device", r.source)
    }

    @Test
    fun signOutEndsTheServerSession() {
        launch()
        compose.signIn()
        // The token is read before sign-out so the server's sessions can be checked for it
        // afterwards.
        val token = store.token!!
        compose.onNodeWithContentDescription("Sign out").performClick()
        compose.waitFor("Fill in the demo account")
        assertNull(store.token)
        assertFalse(TestServer.data().getJSONObject("sessions").has(token))
    }
}
