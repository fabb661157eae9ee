/*
 * Syncs settings, status and ads between the app and a remote panel. configSnapshot and
 * applyConfig share the same key lists and defaults, so a snapshot can be fed back through
 * applyConfig. For ads, the field img holds the server file name and image holds the local path.
 * uploadPendingImages fills img from a local file, while applyAds and fixMissingImages download
 * img into filesDir/ads and store the path in image. Uploads and downloads accept only names that
 * match IMG_NAME.
 */
package com.selvato.aichat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Exporta e aplica configuração, status e anúncios vindos do painel remoto. */
object Remote {
    /**
     * Each pair is a key and its default, used both when reading the stored value and when an
     * incoming value has the wrong type.
     */
    private val BOOLS = listOf(
        "enabled" to false, "replyGroups" to true,
        "groupsOnlyRelated" to false, "accFallback" to false
    )
    private val STRS = listOf("bizName", "bizData", "instructions", "model", "reviewLink", "dbUrl", "dbToken")
    private val INTS = listOf(
        "delaySec" to 4, "maxPerHour" to 20, "minPause" to 45,
        "maxPause" to 120, "dailyCap" to 20
    )

    // --- configuração ---
    fun configSnapshot(c: Context): JSONObject = JSONObject().apply {
        BOOLS.forEach { put(it.first, Store.bool(c, it.first, it.second)) }
        // Channel flags are keyed by channel id and default to enabled.
        Channels.ALL.forEach { put("channel_${it.id}", Store.bool(c, "channel_${it.id}", true)) }
        STRS.forEach { put(it, Store.str(c, it)) }
        INTS.forEach { put(it.first, Store.int(c, it.first, it.second)) }
        put("agents", Agents.list(c))
    }

    fun applyConfig(c: Context, o: JSONObject) {
        val e = Store.prefs(c).edit()
        // Only keys present in the object are written, so a partial object leaves every other
        // setting as it was.
        BOOLS.forEach { if (o.has(it.first)) e.putBoolean(it.first, o.optBoolean(it.first, it.second)) }
        Channels.ALL.forEach {
            val k = "channel_${it.id}"
            if (o.has(k)) e.putBoolean(k, o.optBoolean(k, true))
        }
        STRS.forEach { if (o.has(it)) e.putString(it, o.optString(it)) }
        INTS.forEach { if (o.has(it.first)) e.putInt(it.first, o.optInt(it.first, it.second)) }
        // A present but non-array "agents" value is stored as an empty array.
        if (o.has("agents")) e.putString("agents", (o.optJSONArray("agents") ?: JSONArray()).toString())
        // One editor holds every change, so all keys are applied together.
        e.apply()
    }

    fun statusJson(c: Context): JSONObject {
        val nm = NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.packageName)
        // Accessibility counts as active only while the service has a live instance.
        val acc = BotAccessibilityService.instance != null
        return JSONObject()
            .put("enabled", Store.bool(c, "enabled", false))
            .put("notif", nm)
            .put("acc", acc)
            .put("hasKey", Store.str(c, "apiKey").isNotBlank())
            .put("publishedToday", Store.publishedToday(c))
            .put("noAds", true)
    }

    // --- anúncios ---
    fun adsSnapshot(c: Context): JSONArray = JSONArray().apply {
        Store.ads(c).forEach {
            val o = it.toJson()
            o.remove("image") // caminho local não tem sentido no servidor
            put(o)
        }
    }

    /**
     * Names are 3 to 60 letters, digits or underscores plus ".jpg", for example "ad_12.jpg". The
     * name becomes both a file name and a URL suffix, so anything else is rejected.
     */
    private val IMG_NAME = Regex("^[A-Za-z0-9_]{3,60}\\.jpg$")

    /**
     * Envia ao servidor a imagem local dos anúncios que ainda não têm imagem
     * no servidor e grava o nome devolvido.
     */
    fun uploadPendingImages(c: Context) {
        // Skips ads with no local image and ads that already have a server name.
        Store.ads(c).forEach { a ->
            if (a.image.isEmpty() || a.img.isNotEmpty()) return@forEach
            try {
                val f = File(a.image); if (!f.exists()) return@forEach
                val bytes = scaledJpeg(f) ?: return@forEach // reduz a imagem antes do envio
                val r = License.post("ad_image.php", JSONObject()
                    .put("key", License.key(c)).put("device_id", License.deviceId(c))
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                val name = r.optString("name")
                // The server name is saved only when the reply has ok set and the name passes
                // IMG_NAME.
                if (r.optBoolean("ok") && IMG_NAME.matches(name)) {
                    a.img = name; Store.saveAd(c, a)
                }
            } catch (_: Exception) {} // falhas são ignoradas; tenta de novo na próxima chamada
        }
    }

    private fun scaledJpeg(f: File): ByteArray? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without loading pixels.
        BitmapFactory.decodeFile(f.absolutePath, o)
        val max = 1600
        var sample = 1
        // The sample doubles until the longest side divided by it is at most 1600. For a 4000 px
        // side, 4000 and 2000 are too large, so the sample becomes 4, giving 1000.
        while (maxOf(o.outWidth, o.outHeight) / sample > max) sample *= 2
        val bmp = BitmapFactory.decodeFile(f.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out); bmp.recycle()
        return out.toByteArray()
    }

    /**
     * Recebe a lista, baixa as imagens novas e reagenda. Anúncios que saíram
     * da lista têm o agendamento cancelado. IDs "camp_" recebidos são ignorados.
     */
    fun applyAds(c: Context, arr: JSONArray) {
        val old = Store.ads(c)
        val incoming = mutableListOf<Ad>()
        for (i in 0 until arr.length()) {
            val a = Ad.fromJson(arr.optJSONObject(i) ?: continue)
            if (a.id.startsWith("camp_")) continue
            val previous = old.find { it.id == a.id }
            // The previous local file is reused only if the server name is unchanged and the file
            // still exists. Otherwise the image is downloaded, and a failed download leaves the
            // path empty.
            a.image = if (a.img.isEmpty()) ""
            else if (previous != null && previous.img == a.img
                && previous.image.isNotEmpty() && File(previous.image).exists()) previous.image
            else download(c, a.img) ?: ""
            incoming += a
        }
        // Ads missing from the incoming list are cancelled before the stored list is replaced,
        // then the new list is scheduled.
        val removed = old.filter { o -> incoming.none { it.id == o.id } }
        removed.forEach { AdScheduler.cancel(c, it) }
        Store.replaceAds(c, incoming)
        AdScheduler.scheduleAll(c)
    }

    /** Baixa as imagens que faltam no disco. */
    fun fixMissingImages(c: Context) {
        Store.ads(c).forEach { a ->
            if (a.img.isEmpty()) return@forEach
            if (a.image.isNotEmpty() && File(a.image).exists()) return@forEach
            // When the download fails the ad is left unchanged, so the next call tries again.
            download(c, a.img)?.let { p -> a.image = p; Store.saveAd(c, a) }
        }
    }

    private fun download(c: Context, name: String): String? {
        val base = Store.str(c, "imgBase")
        // Returns null when no base URL is stored or the name fails IMG_NAME.
        if (base.isEmpty() || !IMG_NAME.matches(name)) return null
        var conn: HttpURLConnection? = null
        return try {
            val dir = File(c.filesDir, "ads"); if (!dir.exists()) dir.mkdirs()
            // The file is named after the server name, so downloading it again overwrites it.
            val f = File(dir, name)
            conn = (URL(base + name).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 30000
            }
            // A non-2xx reply returns null, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { input -> f.outputStream().use { out -> input.copyTo(out) } }
            f.absolutePath
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
