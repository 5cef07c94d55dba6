/*
 * Checks how zzzz combines one major feature with a list of optional ones. Each test builds it
 * from Feature, a zzaxs subclass that can fix the status zza reports, record whether zza was
 * called, and make zzF throw a GenAiException. Both checkStatus and download go through these
 * features. Download events reach the caller through the DownloadCallback, which appends them to
 * events in order, so each test reads exactly what the caller saw.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** zzzz, the app's download manager for the on-device model's features. */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private class Feature(private val status: Int?, private val fails: Boolean = false) : zzaxs(100) {
        var asked = false
        /**
         * A null status falls back to zzaxs, which reports 1 until zzF runs and 3 once it
         * completes, so Feature(null) follows a real download.
         */
        override suspend fun zza(): Int { asked = true; return status ?: super.zza() }
        override suspend fun zzF(callback: zzzy) = if (fails) throw GenAiException("No space left") else super.zzF(callback)
    }

    private val events = mutableListOf<String>()
    private val callback = object : DownloadCallback {
        override fun onDownloadStarted(bytesToDownload: Long) { events += "started" }
        override fun onDownloadProgress(totalBytesDownloaded: Long) {}
        override fun onDownloadCompleted() { events += "completed" }
        override fun onDownloadFailed(e: GenAiException) { events += "failed: ${e.message}" }
    }

    @Test
    fun statusIsZeroForAnUnavailableMajorThenOneTwoThreeInThatPrecedence() = runBlocking {
        val optional = Feature(1)
        assertEquals(0, zzzz(Feature(0), listOf(optional)).checkStatus())
        // An unavailable major feature settles the result at 0 on its own, and the optional
        // feature's zza is never called.
        assertFalse(optional.asked)
        // A 1 anywhere outranks a 2, which outranks a 3, so major 3 with optionals 2 and 1 gives
        // 1.
        assertEquals(1, zzzz(Feature(3), listOf(Feature(2), Feature(1))).checkStatus())
        assertEquals(2, zzzz(Feature(2), listOf(Feature(3))).checkStatus())
        assertEquals(3, zzzz(Feature(3), listOf(Feature(3))).checkStatus())
    }

    @Test
    fun aFailedOptionalFeatureCountsAsZeroAndStaysOffTheCallback() = runBlocking {
        val manager = zzzz(Feature(null), listOf(Feature(1, fails = true)))
        manager.download(callback)
        assertEquals(listOf("started", "completed"), events)
        // The optional feature failed, yet the result is 3, so its failure is not weighed against
        // the downloaded major feature.
        assertEquals(3, manager.checkStatus())
    }

    @Test
    fun aFailedMajorFeatureReachesTheCallback() = runBlocking {
        zzzz(Feature(1, fails = true), emptyList()).download(callback)
        assertEquals(listOf("failed: No space left"), events)
    }
}
