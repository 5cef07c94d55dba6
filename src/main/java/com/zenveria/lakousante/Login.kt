/*
 * Signs in through api.login, saves the returned token, user name, zone and config into store,
 * then sets signedIn. Failures become a readable login error, and loginBusy is cleared on every
 * outcome.
 */
package com.zenveria.lakousante

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun MainActivity.login(
    u: String,
    p: String,
    signedIn: MutableState<Boolean>,
    loginError: MutableState<String>,
    loginBusy: MutableState<Boolean>
) {
    try {
        val r: JSONObject = api.login(u, p)
        // getString throws when the key is missing, unlike the optString calls below, so a reply
        // with no token never reaches setSignedIn.
        store.token = r.getString("token")
        store.userName = r.getJSONObject("user").optString("name")
        store.userZone = r.getJSONObject("user").optString("zone")
        // A reply without config stores "{}", the same value Store returns by default.
        store.configJson = r.optJSONObject("config")?.toString() ?: "{}"
        setSignedIn(signedIn, true)
    } catch (e: ApiException) {
        setLoginError(
            loginError,
            when (e.code) {
                "bad_login" -> "Wrong username or password."
                "rate_limited" -> "Too many tries. Wait 15 minutes."
                else -> e.message
            }
        )
    } catch (e: Exception) {
        setLoginError(loginError, "No connection. Sign in once with signal; after that the app works offline.")
    } finally {
        setLoginBusy(loginBusy, false)
    }
}
