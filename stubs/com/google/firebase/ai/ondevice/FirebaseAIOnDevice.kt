// Stand-in for Firebase AI Logic's on-device part (com.google.firebase:firebase-ai-ondevice, not served
// here). Gemini Nano on the phone is a device: the model is one stand-in feature (zzaxs) whose status
// and download go through the project's download manager, zzzz.
package com.google.firebase.ai.ondevice

import com.google.android.gms.internal.mlkit_genai_prompt.zzaxs
import com.google.android.gms.internal.mlkit_genai_prompt.zzzz
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

// In the order of zzzz's status codes: 0 unavailable, 1 downloadable, 2 downloading, 3 available.
enum class OnDeviceModelStatus { UNAVAILABLE, DOWNLOADABLE, DOWNLOADING, AVAILABLE }

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadInProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}

object FirebaseAIOnDevice {
    private val manager = zzzz(zzaxs(1_200_000_000L), emptyList())

    suspend fun checkStatus(): OnDeviceModelStatus = OnDeviceModelStatus.entries[manager.checkStatus()]

    fun download(): Flow<DownloadStatus> = channelFlow {
        manager.download(object : DownloadCallback {
            override fun onDownloadStarted(bytesToDownload: Long) { trySend(DownloadStatus.DownloadStarted(bytesToDownload)) }
            override fun onDownloadProgress(totalBytesDownloaded: Long) { trySend(DownloadStatus.DownloadInProgress(totalBytesDownloaded)) }
            override fun onDownloadCompleted() { trySend(DownloadStatus.DownloadCompleted) }
            override fun onDownloadFailed(e: GenAiException) { trySend(DownloadStatus.DownloadFailed(e)) }
        })
    }
}
