/*
 * Sends JSON requests to the server at base and returns the parsed JSON replies. Every endpoint
 * method builds a request body and calls post. post runs on the IO dispatcher and attaches the
 * bearer token from store when auth is true. Any non-2xx reply becomes an ApiException. login is
 * the only call sent without the token. logout discards any error from its request.
 */
package com.zenveria.lakousante

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LsApi(private val store: Store) {
    // The server: the system property lakousante.server, else the app's own.
    private val base = System.getProperty("lakousante.server") ?: "https://api.example/app"

    /**
     * Every endpoint uses POST. The connection is always disconnected, whether the call returns or
     * throws.
     */
    private suspend fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = (URL("$base/$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 30000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                val token = store.token
                if (auth && token != null) setRequestProperty("Authorization", "Bearer $token")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream. A missing stream yields "{}".
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { r -> r.readText() } ?: "{}"
                // A body that is not JSON becomes an empty object, so a 503 with an HTML body
                // throws ApiException("http_503", "Server error 503"). A 2xx reply that is not
                // JSON returns an empty object without an error.
                val json = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
                if (code !in 200..299) {
                    throw ApiException(json.optString("error", "http_$code"),
                        json.optString("message", "Server error $code"))
                }
                json
            } finally { conn.disconnect() }
        }

    suspend fun login(username: String, password: String): JSONObject =
        post("api/login.php", JSONObject()
            .put("username", username).put("password", password)
            .put("device", android.os.Build.MODEL), auth = false)

    suspend fun me(): JSONObject = post("api/me.php", JSONObject())

    /**
     * Any failure from the request is caught and dropped, so logout does not rethrow it.
     */
    suspend fun logout() { runCatching { post("api/logout.php", JSONObject()) } }

    suspend fun appCheckToken(): JSONObject =
        post("api/appcheck.php", JSONObject().put("platform", "android"))

    suspend fun sync(visits: List<Visit>, since: String): JSONObject {
        // Each visit is serialized with toSyncJson, keeping list order. The since value is sent
        // exactly as given.
        val arr = JSONArray().apply { visits.forEach { put(it.toSyncJson()) } }
        return post("api/visits.php", JSONObject().put("visits", arr).put("since", since))
    }
}
