/*
 * Stand-in for the licence server (License.SERVER). It refuses every request (activation, sync,
 * image upload) with {"ok": false, "error": …}, as a server that doesn't know the key would, so
 * nothing run here ever gets licence access. Point License at it with the JVM property
 * "aichat.license.url" set to the address that start() returns.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

object LicenseServerStub {
    const val REFUSAL = "La llave no es válida para este teléfono"

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            .answer { _, _ -> 200 to JSONObject().put("ok", false).put("error", REFUSAL) }
        return "http://127.0.0.1:${s.address.port}/"
    }
}
