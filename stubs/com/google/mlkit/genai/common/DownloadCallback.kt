// Stand-in for ML Kit GenAI's common types (com.google.mlkit:genai-common, not served here).
package com.google.mlkit.genai.common

interface DownloadCallback {
    fun onDownloadStarted(bytesToDownload: Long)
    fun onDownloadProgress(totalBytesDownloaded: Long)
    fun onDownloadCompleted()
    fun onDownloadFailed(e: GenAiException)
}

class GenAiException(message: String, cause: Throwable? = null) : Exception(message, cause)
