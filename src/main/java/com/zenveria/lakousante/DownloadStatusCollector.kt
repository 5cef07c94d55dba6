/*
 * Turns on-device model download events into Compose state: a start event stores the byte total in
 * a shared long reference, each progress event turns it into a percent, and completion or failure
 * clears the percent and sets the message.
 */
package com.zenveria.lakousante

import androidx.compose.runtime.MutableState
import com.google.firebase.ai.ondevice.DownloadStatus
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadStatusCollector(
    private val total: Ref.LongRef,
    private val downloadPct: MutableState<Int?>,
    private val modelStatus: MutableState<String>,
    private val message: MutableState<String>,
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(value: DownloadStatus) {
        // Total is kept at least 1 so the division never divides by zero; 50 of 200 bytes gives
        // 25, and out-of-range results are clamped to 0..100.
        when (value) {
            is DownloadStatus.DownloadStarted -> total.element = max(1L, value.bytesToDownload)
            is DownloadStatus.DownloadInProgress -> downloadPct.value = ((value.totalBytesDownloaded * 100 / total.element).toInt()).coerceIn(0, 100)
            is DownloadStatus.DownloadCompleted -> {
                downloadPct.value = null
                modelStatus.value = "available"
                message.value = "Gemini Nano is ready on this phone."
            }
            is DownloadStatus.DownloadFailed -> {
                downloadPct.value = null
                message.value = "Download failed. Try again on Wi-Fi."
            }
            else -> Unit
        }
    }
}
