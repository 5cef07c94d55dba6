/*
 * Runs one sync through MainActivity.sync without the extra true argument that the polling loop
 * passes.
 */
package com.zenveria.lakousante

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.syncOnce(syncing: MutableState<Boolean>, visits: MutableState<List<Visit>>, message: MutableState<String>, signedIn: MutableState<Boolean>) {
    MainActivity.sync(this, syncing, visits, message, signedIn)
}
