/*
 * Keeps login fields in private SharedPreferences, one key per property, and keeps visits as a
 * JSON array in visits.json. Visit reads, saves and upserts are synchronized on the Store
 * instance, so upsert's read-then-save does not interleave with another save. Visits are returned
 * newest first by visitedAt.
 */
package com.zenveria.lakousante

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray

/**
 * The phone's storage. Login data lives in SharedPreferences,
 * visits live in one JSON file.
 */
class Store(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lakou", Context.MODE_PRIVATE)
    private val file = File(context.filesDir, "visits.json")

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }
    var userName: String
        get() = prefs.getString("user", "") ?: ""
        set(v) { prefs.edit().putString("user", v).apply() }
    var userZone: String
        get() = prefs.getString("zone", "") ?: ""
        set(v) { prefs.edit().putString("zone", v).apply() }
    /** Config JSON received at login. */
    var configJson: String
        get() = prefs.getString("config", "{}") ?: "{}"
        set(v) { prefs.edit().putString("config", v).apply() }
    var lastSync: String
        get() = prefs.getString("lastSync", "") ?: ""
        set(v) { prefs.edit().putString("lastSync", v).apply() }

    /**
     * Only the token, user and zone are cleared; configJson and lastSync stay stored after
     * sign-out.
     */
    fun signOut() { prefs.edit().remove("token").remove("user").remove("zone").apply() }

    @Synchronized
    fun visits(): List<Visit> {
        if (!file.exists()) return emptyList()
        return try {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { Visit.fromJson(a.getJSONObject(it)) }.sortedByDescending { it.visitedAt }
        } catch (e: Exception) { emptyList() } // unreadable file: treat as empty
    }

    @Synchronized
    fun save(list: List<Visit>) {
        val a = JSONArray()
        list.forEach { a.put(it.toJson()) }
        val tmp = File(file.parentFile, "visits.tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file) // write to a temp file, then move it over the real one
    }

    @Synchronized
    fun upsert(v: Visit) = save(visits().filterNot { it.uuid == v.uuid } + v)
}
