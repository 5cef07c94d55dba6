/*
 * Collects the engine's download status stream and turns each event into Compose state: a progress
 * percent, a failure message, or, for other statuses, a hand-off to a DownloadStatusCollector
 * built with a fresh LongRef. Exceptions thrown out of the collection clear the percent and show
 * their message.
 */
package com.zenveria.lakousante

import androidx.compose.runtime.MutableState
import com.google.firebase.ai.ondevice.DownloadStatus
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Downloads the on-device model by collecting the Firebase Flow: for
 * DownloadStarted take its total size, for DownloadInProgress report
 * totalBytesDownloaded / total as percent.
 */
suspend fun MainActivity.downloadModel(
    downloadPct: MutableState<Int?>,
    modelStatus: MutableState<String>,
    message: MutableState<String>
) {
    // Starting at 1 means a progress event that arrives before DownloadStarted divides by 1, not
    // by zero.
    var total = 1L
    try {
        engine.download().collect { status ->
            when (status) {
                is DownloadStatus.DownloadStarted -> {
                    // A reported size of 0 becomes 1 so the division below stays defined.
                    total = status.bytesToDownload.coerceAtLeast(1)
                    setDownloadPct(downloadPct, 0)
                }
                is DownloadStatus.DownloadInProgress -> {
                    val done = status.totalBytesDownloaded
                    // Multiplying before dividing keeps integer division from rounding to 0: 250
                    // of 1000 bytes gives 25000 / 1000 = 25.
                    setDownloadPct(downloadPct, ((done * 100) / total).toInt())
                }
                is DownloadStatus.DownloadFailed -> {
                    setDownloadPct(downloadPct, null)
                    // The match on "retrying" ignores case, and a null message counts as no retry.
                    val retry = status.e.message?.contains("retrying", true) == true
                    setMessage(message, if (retry) "Connection dropped - retrying in background…" else "Download failed. Tap again.")
                }
                // DownloadCompleted: the collector marks the model available.
                else -> DownloadStatusCollector(Ref.LongRef(), downloadPct, modelStatus, message).emit(status)
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so that stopping the coroutine is not shown as a failed
        // download.
        if (e is CancellationException) throw e
        setDownloadPct(downloadPct, null)
        setMessage(message, "Download failed: ${e.message}")
    }
}
