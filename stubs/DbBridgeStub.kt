/*
 * Stand-in for the owner's external-database bridge that ExternalDb.context calls: an HTTPS server
 * on this machine (certificate target/stubs-tls.p12, made at build time by build/android.sh and
 * trusted by the test JVM). It takes ExternalDb's POST {token, phone, name, text}; a wrong token
 * gets 403 {"ok": false, "error": …}; otherwise {"ok": true, "context": …} with the context of the
 * customer found by phone digits or by name in its data file (stubs/customers.json), "" when none.
 * Its settings are TOKEN and that file. Point the app at it on the Config screen: bridge address =
 * the address that start() returns, token = TOKEN.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object DbBridgeStub {
    const val TOKEN = "puente-demo"
    private val PASS = "changeit".toCharArray()

    fun start(keystore: String, data: File = File("stubs/customers.json")): String {
        val ks = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, PASS) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        s.answer { _, req ->
            if (req.optString("token") != TOKEN) return@answer 403 to JSONObject().put("ok", false).put("error", "Token no válido")
            val phone = req.optString("phone").takeLast(9)
            val name = req.optString("name").trim()
            val customers = JSONArray(data.readText())
            val found = (0 until customers.length()).map { customers.getJSONObject(it) }.firstOrNull {
                (phone.isNotEmpty() && it.optString("phone").filter(Char::isDigit).endsWith(phone)) ||
                    (name.isNotEmpty() && it.optString("name").equals(name, ignoreCase = true))
            }
            200 to JSONObject().put("ok", true).put("context", found?.optString("context").orEmpty())
        }
        return "https://127.0.0.1:${s.address.port}/"
    }
}
