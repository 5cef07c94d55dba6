/*
 * For signed-in users only, launches a coroutine that, while the activity is resumed, refreshes
 * the stored config once and then polls connectivity and model status to trigger syncs. It returns
 * right after launching, and the loop restarts on each resume.
 */
package com.zenveria.lakousante

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun signedInSync(
    activity: MainActivity,
    online: MutableState<Boolean>,
    modelStatus: MutableState<String>,
    syncing: MutableState<Boolean>,
    visits: MutableState<List<Visit>>,
    message: MutableState<String>,
    signedIn: MutableState<Boolean>,
) {
    if (!signedIn.value) return
    activity.lifecycleScope.launch {
        activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Refresh failures are swallowed; if the response has no config object, the stored
            // value is kept.
            runCatching {
                if (activity.engine.online()) {
                    activity.store.configJson = activity.api.me().optJSONObject("config")?.toString() ?: activity.store.configJson
                }
            }
            // Poll every 8 seconds; sync when coming back online or while unsynced visits remain.
            while (true) {
                // Captured before updating, so an offline-to-online change triggers a sync.
                val wasOnline = online.value
                online.value = activity.engine.online()
                modelStatus.value = if (activity.engine.ready()) activity.engine.modelStatus() else "off"
                if (online.value && (!wasOnline || activity.store.visits().any { !it.synced })) {
                    MainActivity.sync(activity, syncing, visits, message, signedIn, true)
                }
                delay(8_000)
            }
        }
    }
}
