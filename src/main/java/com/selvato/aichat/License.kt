package com.selvato.aichat

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Licencia: la llave del dueño, activada para este teléfono en el servidor de licencias, que en
 * cada comprobación también sincroniza el panel remoto (Remote). Sin respuesta afirmativa del
 * servidor no hay acceso.
 */
object License {
    /** Dirección del servidor de licencias; la propiedad "aichat.license.url" la cambia. */
    const val SERVER = "https://licencias.example/api/"
    private const val HOUR = 3_600_000L
    private const val POLL_EVERY = 6 * HOUR

    @Volatile private var polling = false

    fun key(c: Context): String = Store.str(c, "licenseKey")

    /** Id de esta instalación: se crea una vez y se guarda. */
    fun deviceId(c: Context): String = synchronized(this) {
        Store.str(c, "deviceId").ifEmpty { UUID.randomUUID().toString().also { Store.put(c, "deviceId", it) } }
    }

    /** POST JSON al servidor; un fallo de red o un código HTTP de error lanza IOException. */
    fun post(path: String, body: JSONObject): JSONObject {
        val con = URL(System.getProperty("aichat.license.url", SERVER) + path).openConnection() as HttpURLConnection
        try {
            con.requestMethod = "POST"
            con.connectTimeout = 15_000
            con.readTimeout = 30_000
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = con.responseCode
            if (code !in 200..299) throw IOException("HTTP $code")
            return JSONObject(con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            con.disconnect()
        }
    }

    /** Devuelve null si el servidor acepta la llave; si no, el texto del error. */
    fun activate(c: Context, key: String): String? {
        val k = key.trim()
        if (k.isEmpty()) return "Escribe tu llave"
        Store.put(c, "licenseKey", k)
        val r = try {
            post("activate.php", JSONObject().put("key", k).put("device_id", deviceId(c)))
        } catch (e: Exception) {
            return "Sin conexión con el servidor de licencias"
        }
        if (!r.optBoolean("ok")) {
            val err = r.optString("error").ifBlank { "Llave no válida" }
            Store.put(c, "licenseOk", false); Store.put(c, "licenseMsg", err)
            return err
        }
        sync(c)
        return null
    }

    /** Comprueba la licencia y sincroniza estado, ajustes y anuncios con el panel. */
    fun sync(c: Context) {
        val k = key(c)
        if (k.isEmpty()) return
        val r = try {
            post("sync.php", JSONObject()
                .put("key", k).put("device_id", deviceId(c)).put("version", BuildConfig.VERSION_NAME)
                .put("status", Remote.statusJson(c))
                .put("config", Remote.configSnapshot(c))
                .put("ads", Remote.adsSnapshot(c)))
        } catch (_: Exception) {
            return // sin red se conserva el último estado
        }
        val ok = r.optBoolean("ok")
        Store.put(c, "licenseOk", ok)
        Store.putLong(c, "licenseUntil", r.optLong("until"))
        Store.put(c, "licenseMsg", r.optString("error"))
        if (!ok) {
            Store.log(c, "Licencia: sin acceso (${r.optString("error")})")
            return
        }
        r.optString("imgBase").let { if (it.isNotEmpty()) Store.put(c, "imgBase", it) }
        r.optJSONObject("config")?.let { Remote.applyConfig(c, it) }
        r.optJSONArray("ads")?.let { Remote.applyAds(c, it) }
        Remote.uploadPendingImages(c)
        Remote.fixMissingImages(c)
    }

    /** sync en segundo plano, como mucho una vez por hora (se llama en cada notificación). */
    fun syncAsync(c: Context) {
        val now = System.currentTimeMillis()
        if (now - Store.long(c, "licenseChecked", 0L) < HOUR) return
        Store.putLong(c, "licenseChecked", now)
        val app = c.applicationContext
        Thread { sync(app) }.start()
    }

    /** Una vez por proceso: sync ahora y cada pocas horas. */
    fun startPolling(c: Context) {
        synchronized(this) { if (polling) return; polling = true }
        val app = c.applicationContext
        Thread {
            while (true) {
                sync(app)
                Thread.sleep(POLL_EVERY)
            }
        }.apply { isDaemon = true }.start()
    }

    fun hasAccess(c: Context): Boolean = key(c).isNotEmpty() && Store.bool(c, "licenseOk", false) &&
        Store.long(c, "licenseUntil", 0L) > System.currentTimeMillis()

    fun statusText(c: Context): String = when {
        key(c).isEmpty() -> "Sin llave: pega la llave de tu cuenta para activar el bot."
        hasAccess(c) -> "Licencia activa hasta el " +
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(Store.long(c, "licenseUntil", 0L)))
        else -> "Sin acceso" + Store.str(c, "licenseMsg").let { if (it.isBlank()) "." else ": $it" }
    }
}
