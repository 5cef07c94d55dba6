/*
 * Tracks downloads for one major feature and a list of optional features, and reports a single
 * combined status for all of them. download starts one coroutine per feature and returns only
 * after every launched downloadFeature call has returned. Each downloadFeature passes a zzzy
 * object to the feature's zzF. If that call throws GenAiException, the feature is recorded in
 * failedFeatures. From then on checkStatus counts that optional feature as 0 and zzd reports true
 * for it. Only a failure of the major feature reaches the caller's onDownloadFailed.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class zzzz(private val majorFeature: zzaxs, private val optionalFeatures: List<zzaxs>) {
  // Features whose download has failed.
  private val failedFeatures: MutableMap<zzaxs, Boolean> = mutableMapOf()

  // Combines the status of the major feature with the statuses of the optional features;
  // optional features whose download failed count as 0.
  internal suspend fun checkStatus(): Int {
    val majorStatus = majorFeature.zza()
    // When the major status is 0 the result is 0 and no optional feature is queried.
    if (majorStatus == 0) return 0
    val optionalStatuses = optionalFeatures.map { feature -> if (failedFeatures[feature] == true) 0 else feature.zza() }
    // Status 1 wins over 2, and 2 wins over 3. An optional 0 never lowers the result, so a major 3
    // with optional [2, 0] returns 2.
    if (majorStatus == 1 || optionalStatuses.any { it == 1 }) return 1
    if (majorStatus == 2 || optionalStatuses.any { it == 2 }) return 2
    return 3
  }

  internal suspend fun download(callback: DownloadCallback) {
    coroutineScope {
      launch { downloadFeature(majorFeature, callback) {} }
      optionalFeatures.forEach { feature -> launch { downloadFeature(feature, callback) {} } }
    }
  }

  private suspend fun downloadFeature(
    feature: zzaxs,
    callback: DownloadCallback,
    waitForResult: Boolean = false,
    outputDeferred: CompletableDeferred<*>? = null,
    onComplete: () -> Unit,
  ) {
    try {
      feature.zzF(
        zzzy(
          waitForResult,
          callback,
          outputDeferred,
          this,
          feature,
          onComplete,
        )
      )
    } catch (e: GenAiException) {
      recordFailure(feature, e, callback)
      // Completes the deferred, if one was given, with the same exception so a waiting caller sees
      // the failure. onComplete still runs after a failure.
      outputDeferred?.completeExceptionally(e)
      onComplete()
    }
  }

  private fun recordFailure(feature: zzaxs, e: GenAiException, callback: DownloadCallback) {
    failedFeatures[feature] = true
    Log.w("DownloadManager", "Failed to download feature: $feature", e)
    // Optional-feature failures are only logged and kept in failedFeatures.
    if (feature == majorFeature) {
      callback.onDownloadFailed(e)
    }
  }

  fun zzd(feature: zzaxs): Boolean {
    return failedFeatures[feature] == true
  }
}
