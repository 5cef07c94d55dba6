/*
 * Asks the server to end the session through api.logout.
 */
package com.zenveria.lakousante

suspend fun MainActivity.logoutFromServer() {
    api.logout()
}
