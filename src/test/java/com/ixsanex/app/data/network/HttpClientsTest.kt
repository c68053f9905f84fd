/*
 * Checks that, with the HOST_OVERRIDE system property set, HttpClients.client sends a request for
 * a remote https host to a local plain-http server instead. The path and query are kept, and the
 * original host travels in an X-Original-Host header. A JDK HttpServer echoes that header and the
 * request URI back as the reply body.
 */
package com.ixsanex.app.data.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientsTest {
    @Test
    fun hostOverrideSendsEveryDriveHostToTheLocalServer() {
        // Port 0 lets the OS pick a free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "${exchange.requestHeaders.getFirst("X-Original-Host")} ${exchange.requestURI}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Cleared in finally so later tests in the same JVM do not inherit the override.
        System.setProperty(HttpClients.HOST_OVERRIDE, "http://127.0.0.1:${server.address.port}")
        try {
            val request = Request.Builder().url("https://drive.quark.cn/1/clouddrive/file/sort?pdir_fid=0&_page=2").build()
            val reply = HttpClients.client.newCall(request).execute().use { it.body!!.string() }
            // The reply shows that the path and query arrived unchanged and the host was moved
            // into the header.
            assertEquals("drive.quark.cn /1/clouddrive/file/sort?pdir_fid=0&_page=2", reply)
        } finally {
            System.clearProperty(HttpClients.HOST_OVERRIDE)
            server.stop(0)
        }
    }
}
