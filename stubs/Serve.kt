/*
 * Shared by the stand-ins in stubs/: serves JSON requests with JSON answers on a JDK HttpServer
 * bound to this machine's loopback address.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject

internal fun HttpServer.answer(handler: (HttpExchange, JSONObject) -> Pair<Int, JSONObject>): HttpServer {
    createContext("/") { ex ->
        val req = try { JSONObject(ex.requestBody.bufferedReader().readText()) } catch (_: Exception) { JSONObject() }
        val (code, out) = handler(ex, req)
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    start()
    return this
}
