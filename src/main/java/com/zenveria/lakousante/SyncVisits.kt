package com.zenveria.lakousante

import androidx.compose.runtime.MutableState

/** Sync started by the user rather than automatically. */
suspend fun MainActivity.syncVisits(
    syncing: MutableState<Boolean>,
    visits: MutableState<List<Visit>>,
    message: MutableState<String>,
    signedIn: MutableState<Boolean>
) { sync(syncing, visits, message, signedIn, quiet = false) }
