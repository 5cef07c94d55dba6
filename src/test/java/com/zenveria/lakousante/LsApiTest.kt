/*
 * Checks how LsApi turns failed calls into ApiException. error runs the call on a new LsApi and
 * returns the exception it throws, and fails if nothing is thrown. One test points the server
 * address at a local HttpServer that answers 503 with HTML; the other calls sync with no session.
 */
package com.zenveria.lakousante

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LsApiTest {
    private fun error(call: suspend LsApi.() -> Unit): ApiException =
        try { runBlocking { LsApi(Store(context)).call() }; throw AssertionError("no ApiException") } catch (e: ApiException) { e }

    @Test
    fun anErrorBodyThatIsNotJsonBecomesItsHttpStatus() {
        // Port 0 takes a free port; the handler answers every path with 503 and an HTML body.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        html.createContext("/") { ex ->
            val body = "<html>Service Unavailable</html>".toByteArray()
            ex.sendResponseHeaders(503, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        html.start()
        // start runs first so that the property it sets can be saved here and restored in finally
        // for later tests.
        TestServer.start()
        val standIn = System.getProperty("lakousante.server")
        System.setProperty("lakousante.server", "http://127.0.0.1:${html.address.port}/app")
        try {
            val e = error { me() }
            // A body that is not JSON gives the code http_ plus the status, with a generic
            // message.
            assertEquals("http_503", e.code)
            assertEquals("Server error 503", e.message)
        } finally {
            System.setProperty("lakousante.server", standIn)
            html.stop(0)
        }
    }

    @Test
    fun aCallWithoutASessionIsSignedOut() {
        TestServer.start()
        val e = error { sync(emptyList(), "") }
        assertEquals("signed_out", e.code)
    }
}
