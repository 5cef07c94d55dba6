/*
 * Checks Visit's JSON forms and Store's file of visits. It covers a full round trip, defaults for
 * missing keys and the reduced sync form. It also covers how Store orders visits, replaces one by
 * uuid and reads a damaged file.
 */
package com.zenveria.lakousante

import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitStoreTest {
    private fun visit(uuid: String, at: String, days: Int = 3) = Visit(
        uuid, "Nadia Celestin", "P-2", "15-49", "f", true, "Milot", at, "Headache.", "en", "refer_now",
        listOf("Blurred vision with headache"), listOf("headache"), "Headache in pregnancy.", days, "in_cloud", 80, 1,
        listOf("step"), synced = true, status = "reviewed", supervisorNote = "Referred."
    )

    @Test
    fun visitJsonRoundTripsAndMissingKeysTakeTheirDefaults() {
        val v = visit("a", "2026-12-01T10:00:00Z")
        // A visit written to JSON and parsed back must equal the original, so every field survives
        // the trip.
        assertEquals(v, Visit.fromJson(JSONObject(v.toJson().toString())))
        val empty = Visit.fromJson(JSONObject())
        assertEquals(listOf("en", "follow_up", "manual", "open"), listOf(empty.lang, empty.urgency, empty.aiSource, empty.status))
        assertFalse(empty.synced)
        assertTrue(empty.trace.isEmpty())
    }

    @Test
    fun syncJsonLeavesOutTheNameNoteAndReviewAndDatesTheFollowUpFromToday() {
        val j = visit("a", "2026-12-01T10:00:00Z", days = 7).toSyncJson()
        listOf("patientName", "note", "trace", "status", "supervisorNote").forEach { assertFalse(it, j.has(it)) }
        // followUpOn counts from today, not from the visit's time, hence LocalDate.now.
        assertEquals(LocalDate.now().plusDays(7).toString(), j.getString("followUpOn"))
        // Zero follow-up days give an empty followUpOn.
        assertEquals("", visit("a", "2026-12-01T10:00:00Z", days = 0).toSyncJson().getString("followUpOn"))
    }

    @Test
    fun storeListsNewestFirstUpsertsByUuidAndReadsABrokenFileAsEmpty() {
        val store = Store(context)
        store.save(listOf(visit("old", "2026-11-01T10:00:00Z"), visit("new", "2026-12-01T10:00:00Z")))
        // The visits are saved oldest first but listed newest first by time.
        assertEquals(listOf("new", "old"), store.visits().map { it.uuid })
        // Upserting the same uuid replaces that visit in place, so the list keeps two entries.
        store.upsert(visit("old", "2026-11-01T10:00:00Z").copy(status = "closed"))
        assertEquals(listOf("reviewed", "closed"), store.visits().map { it.status })
        // A corrupt visits.json reads as an empty list rather than throwing.
        File(context.filesDir, "visits.json").writeText("{not json")
        assertTrue(store.visits().isEmpty())
    }
}
