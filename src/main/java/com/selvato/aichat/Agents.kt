package com.selvato.aichat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agentes de soporte, creados en el panel web y guardados por Remote.applyConfig en el ajuste
 * "agents": [{name, instructions, data, channels: [ids de Channels.ALL]}].
 */
object Agents {
    fun list(c: Context): JSONArray = try { JSONArray(Store.str(c, "agents")) } catch (_: Exception) { JSONArray() }

    /** El primer agente que atiende ese canal, o null. */
    fun forChannel(c: Context, channelId: String): JSONObject? {
        val arr = list(c)
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val chs = a.optJSONArray("channels") ?: continue
            for (j in 0 until chs.length()) if (chs.optString(j) == channelId) return a
        }
        return null
    }

    /** Una línea por agente: su nombre y las apps que atiende. */
    fun summary(c: Context): String {
        val arr = list(c)
        val lines = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val chs = a.optJSONArray("channels") ?: JSONArray()
            val labels = (0 until chs.length()).mapNotNull { j -> Channels.ALL.firstOrNull { it.id == chs.optString(j) }?.label }
            lines += a.optString("name").ifBlank { "Agente" } + ": " + labels.joinToString(", ").ifEmpty { "ninguna app" }
        }
        return lines.joinToString("\n")
    }
}
