package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class zzzz(majorFeature: zzaxs, optionalFeatures: List<zzaxs>) {
  private val zza: zzaxs = majorFeature
  private val zzb: List<zzaxs> = optionalFeatures
  // Features whose download has failed.
  private val zzc: MutableMap<zzaxs, Boolean> = mutableMapOf()

  // Combines the status of the major feature with the statuses of the optional features;
  // optional features whose download failed count as 0.
  internal suspend fun `access$6300`(): Int {
    val majorStatus = zza.zza()
    // A major status of 0 returns 0 at once, without querying any optional feature.
    if (majorStatus == 0) return 0
    val optionalStatuses = zzb.map { feature -> if (zzc[feature] == true) 0 else feature.zza() }
    // Precedence is 1, then 2, then 3: one feature reporting 1 yields 1, and 3 results only when
    // no status is 1 or 2.
    if (majorStatus == 1 || optionalStatuses.any { it == 1 }) return 1
    if (majorStatus == 2 || optionalStatuses.any { it == 2 }) return 2
    return 3
  }

  internal suspend fun `access$7200`(callback: DownloadCallback) {
    // Returns only after every launched download finishes; the major and optional downloads run
    // concurrently.
    coroutineScope {
      launch { zzj(zza, callback) {} }
      zzb.forEach { feature -> launch { zzj(feature, callback) {} } }
    }
  }

  private suspend fun zzj(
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
      zzk(feature, e, callback)
      outputDeferred?.completeExceptionally(e)
      onComplete()
    }
  }

  private fun zzk(feature: zzaxs, e: GenAiException, callback: DownloadCallback) {
    zzc[feature] = true
    Log.w("DownloadManager", "Failed to download feature: $feature", e)
    // Only a major-feature failure reaches the callback; optional failures are just recorded and
    // logged.
    if (feature == zza) {
      callback.onDownloadFailed(e)
    }
  }

  fun zzd(feature: zzaxs): Boolean {
    return zzc.get(feature) == true
  }
}
