// Stand-in for ML Kit GenAI's feature and per-feature download callback (not served here), as zzzz
// uses them. Gemini Nano on the phone is a device: a feature fetches nothing, it starts downloadable,
// and its download reports its start, a few progress steps and its completion, then it is available.
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.yield

/** One feature of the on-device model. Status: 0 unavailable, 1 downloadable, 2 downloading, 3 available. */
open class zzaxs(private val bytes: Long) {
  private var status = 1

  open suspend fun zza(): Int = status

  /** Downloads the feature, reporting through [callback]; a failure throws GenAiException. */
  open suspend fun zzF(callback: zzzy) {
    status = 2
    callback.onDownloadStarted(bytes)
    for (step in 1..4) {
      yield()
      callback.onDownloadProgress(bytes * step / 4)
    }
    status = 3
    callback.onDownloadCompleted()
  }
}

/** Hands one feature's download events on to [callback]; when the feature is done, completes [outputDeferred] and calls [onComplete]. */
class zzzy(
  waitForResult: Boolean,
  private val callback: DownloadCallback,
  private val outputDeferred: CompletableDeferred<*>?,
  manager: zzzz,
  feature: zzaxs,
  private val onComplete: () -> Unit,
) {
  fun onDownloadStarted(bytesToDownload: Long) = callback.onDownloadStarted(bytesToDownload)

  fun onDownloadProgress(totalBytesDownloaded: Long) = callback.onDownloadProgress(totalBytesDownloaded)

  fun onDownloadCompleted() {
    callback.onDownloadCompleted()
    @Suppress("UNCHECKED_CAST")
    (outputDeferred as CompletableDeferred<Unit>?)?.complete(Unit)
    onComplete()
  }
}
