package com.selvato.aichat

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// "Base de datos externa": consultamos al webhook que el dueño defina.
// Le mandamos el teléfono/nombre del chat y el mensaje, y devolvemos el
// contexto del cliente que responda.
object ExternalDb {

    @Volatile
    private var lastErrorLog = 0L

    // Caché 5 min por identidad de chat, pero si el mensaje contiene un
    // código ("AG22", "BE2342") o un número largo NO usamos caché.
    private val cache = ConcurrentHashMap<String, Pair<Long, String>>()
    private val PHONE = Regex("""^\+?[\d\s().\-\u00a0\u202a\u202c]{9,24}$""")
    private val HAS_CODE = Regex("""[A-Za-z]{2,5}[\s-]?\d{1,6}|\d{5,}""")

    /**
     * Devuelve el contexto del cliente o "" si no hay webhook, no hay datos,
     * o el webhook falla. Si falla, se deja un aviso en el registro.
     * Bloqueante (red) → no llamar desde el hilo principal.
     */
    fun context(c: Context, key: String, title: String, text: String): String {
        val url = Store.str(c, "dbUrl").trim()
        // Only https addresses are called; a blank or http setting returns "" without touching the
        // network.
        if (!url.startsWith("https://")) return ""
        val now = System.currentTimeMillis()
        val hit = cache[key]
        // A cached answer lasts 300_000 ms (5 min). It is skipped when the text matches HAS_CODE,
        // e.g. "AG22", "BE-2342" or "12345", so those messages always trigger a fresh lookup.
        if (hit != null && now - hit.first < 300_000 &&
            !HAS_CODE.containsMatchIn(text)) return hit.second
        // Si el título del chat parece un teléfono mandamos sus dígitos;
        // el nombre se manda siempre.
        val phoneLike = PHONE.matches(title.trim())
        // Example: "+1 (555) 010-2030" becomes "15550102030".
        val phone = if (phoneLike) title.filter { it.isDigit() } else ""
        return try {
            val body = JSONObject()
                .put("token", Store.str(c, "dbToken").trim())
                .put("phone", phone)
                .put("name", title)
                .put("text", text.take(2000))
            val con = URL(url).openConnection() as HttpURLConnection
            try {
                con.requestMethod = "POST"
                con.connectTimeout = 8_000
                con.readTimeout = 8_000
                con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json")
                con.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = con.responseCode
                // On a non-2xx reply the body comes from errorStream, which may be null. The
                // result is then "", which makes JSONObject throw and lands in the catch.
                val resp = (if (code in 200..299) con.inputStream else con.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                val obj = JSONObject(resp)
                // A missing or false "ok" counts as a failure, even with a 200 status.
                if (!obj.optBoolean("ok", false)) throw RuntimeException(obj.optString("error", "error $code"))
                // Only successful replies are cached, so a failure is retried on the next call.
                obj.optString("context").take(2500).also {
                    cache[key] = now to it
                    // acota el crecimiento del caché (se vacía entero)
                    if (cache.size > 300) cache.clear()
                }
            } finally {
                // Runs after both success and failure.
                con.disconnect()
            }
        } catch (e: Exception) {
            // Una falla del webhook no rompe la conversación: se devuelve ""
            // y se avisa en el registro, como mucho una vez cada 10 min.
            if (now - lastErrorLog > 600_000) {
                lastErrorLog = now
                Store.log(c, "Base de datos externa: no responde (${e.message})")
            }
            ""
        }
    }
}
