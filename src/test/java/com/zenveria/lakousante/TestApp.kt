/*
 * Shared test helpers. TestServer runs the Python server script as a child process and reads its
 * JSON data file. The top-level helpers give the application context, set the shadowed network
 * state, and wait for or sign in on Compose screens. The server address and data path are passed
 * through system properties, which is how later calls in the same JVM find the running server.
 */
package com.zenveria.lakousante

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The server stand-in (stubs/server.py), started once a test JVM on a free loopback port. */
object TestServer {
    val dataFile: File get() = File(System.getProperty("lakousante.server.data"))

    /** Starts it unless it runs, and points the app's server setting at it. */
    @Synchronized
    fun start() {
        // The property also serves as the started flag; @Synchronized keeps two callers from
        // starting two servers.
        if (System.getProperty("lakousante.server") != null) return
        // Deleting the data file first gives each JVM an empty server state.
        val data = File("target/server-data-test.json").apply { delete() }
        // With port 0 the script picks its own port; its stderr is discarded, so only stdout is
        // read.
        val server = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--data", data.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The shutdown hook stops the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        System.setProperty("lakousante.server.data", data.path)
        // readLine blocks until the script prints its first line, which must contain "listening
        // on" followed by the address.
        System.setProperty("lakousante.server", server.inputStream.bufferedReader().readLine().substringAfter("listening on "))
    }

    fun data() = JSONObject(dataFile.readText())

    fun review(uuid: String, status: String, note: String) {
        // Runs the script's review command on the same data file and waits for it to finish, so
        // the change is in place when this returns.
        ProcessBuilder("python3", "stubs/server.py", "review", uuid, status, note, "--data", dataFile.path).start().waitFor()
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The phone's network: validated internet, or none. */
fun setOnline(online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    // Without the two capabilities the network counts as offline; with both it is validated
    // internet.
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/**
 * Waits up to 15 seconds for any node whose text contains the given text.
 */
fun ComposeTestRule.waitFor(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in with the demo account on the sign-in screen. */
fun ComposeTestRule.signIn() {
    // This button fills in the demo credentials, so no typing is needed.
    onNodeWithText("Fill in the demo account").performClick()
    onNodeWithText("Sign in").performClick()
    waitFor("My visits")
}
