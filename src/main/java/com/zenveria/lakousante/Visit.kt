/*
 * Visit holds one home-visit record and moves it between objects and JSON in two shapes. toJson
 * writes every field, and fromJson reads that shape back, so a record survives a round trip
 * unchanged. toSyncJson writes a smaller payload for upload that keys the patient by patientCode
 * and turns the relative followUpDays into a calendar date. The sync payload has no followUpDays
 * key, so fromJson cannot rebuild the follow-up interval from it.
 */
package com.zenveria.lakousante

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * One captured home visit, serialisable to and from JSON.
 */
data class Visit(
    val uuid: String,
    val patientName: String,
    val patientCode: String, // what goes into the sync payload instead of the name
    val ageBand: String,
    val sex: String,
    val pregnant: Boolean,
    val village: String,
    val visitedAt: String,
    val note: String,
    val lang: String,
    val urgency: String,
    val dangerSigns: List<String>,
    val symptoms: List<String>,
    val summary: String,
    val followUpDays: Int,
    val aiSource: String,
    val aiMs: Long,
    val redacted: Int,
    val trace: List<String>,
    // sync state
    val synced: Boolean = false,
    // review status ("open" by default), plus the reviewer's note
    val status: String = "open",
    val supervisorNote: String = "",
) {
    /** Sync payload without the patient name, note, trace or review fields. */
    fun toSyncJson(): JSONObject {
        // followUpOn is counted from the day this method runs, not from visitedAt, so the same
        // visit gives a later date if it is serialised later. With followUpDays = 7 it is today
        // plus seven days, written as an ISO yyyy-MM-dd string. Zero or a negative value gives an
        // empty string.
        return JSONObject()
            .put("uuid", uuid)
            .put("patientCode", patientCode)
            .put("ageBand", ageBand)
            .put("sex", sex)
            .put("pregnant", pregnant)
            .put("village", village)
            .put("visitedAt", visitedAt)
            .put("urgency", urgency)
            .put("dangerSigns", JSONArray(dangerSigns))
            .put("symptoms", JSONArray(symptoms))
            .put("summary", summary)
            .put("followUpOn", if (followUpDays > 0) LocalDate.now().plusDays(followUpDays.toLong()).toString() else "")
            .put("aiSource", aiSource)
            .put("lang", lang)
            .put("aiMs", aiMs)
            .put("redacted", redacted)
    }

    /**
     * Uses the same key names that fromJson reads, so renaming a key here also needs a change
     * there.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("uuid", uuid).put("patientName", patientName).put("patientCode", patientCode)
            .put("ageBand", ageBand).put("sex", sex).put("pregnant", pregnant)
            .put("village", village).put("visitedAt", visitedAt).put("note", note).put("lang", lang)
            .put("urgency", urgency).put("dangerSigns", JSONArray(dangerSigns))
            .put("symptoms", JSONArray(symptoms)).put("summary", summary)
            .put("followUpDays", followUpDays).put("aiSource", aiSource).put("aiMs", aiMs)
            .put("redacted", redacted).put("trace", JSONArray(trace)).put("synced", synced)
            .put("status", status).put("supervisorNote", supervisorNote)
    }

    companion object {
        /**
         * Missing keys fall back to defaults. Strings become empty, except lang ("en"), urgency
         * ("follow_up"), aiSource ("manual") and status ("open"). Numbers become 0, booleans false
         * and lists empty.
         */
        fun fromJson(j: JSONObject): Visit {
            fun strList(name: String): List<String> {
                // A missing key or a value that is not an array gives an empty list. Otherwise
                // elements keep their order and are read as strings, so a number element becomes
                // its text form.
                val a = j.optJSONArray(name) ?: JSONArray()
                return (0 until a.length()).map { a.optString(it) }
            }
            return Visit(
                uuid = j.optString("uuid"),
                patientName = j.optString("patientName"),
                patientCode = j.optString("patientCode"),
                ageBand = j.optString("ageBand"),
                sex = j.optString("sex"),
                pregnant = j.optBoolean("pregnant"),
                village = j.optString("village"),
                visitedAt = j.optString("visitedAt"),
                note = j.optString("note"),
                lang = j.optString("lang", "en"),
                urgency = j.optString("urgency", "follow_up"),
                dangerSigns = strList("dangerSigns"),
                symptoms = strList("symptoms"),
                summary = j.optString("summary"),
                followUpDays = j.optInt("followUpDays"),
                aiSource = j.optString("aiSource", "manual"),
                aiMs = j.optLong("aiMs"),
                redacted = j.optInt("redacted"),
                trace = strList("trace"),
                synced = j.optBoolean("synced"),
                status = j.optString("status", "open"),
                supervisorNote = j.optString("supervisorNote"),
            )
        }
    }
}
