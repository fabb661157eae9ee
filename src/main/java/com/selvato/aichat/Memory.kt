package com.selvato.aichat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Memoria de cada contacto: lo que sabemos de él va al prompt y se resume cada pocos mensajes. */
object Memory {
    private const val EVERY = 3
    private val FIELDS = listOf("name" to "Nombre", "phone" to "Teléfono", "email" to "Correo",
        "asunto" to "Asunto", "resumen" to "Resumen")

    private const val PROMPT =
        "Resume la conversación con este cliente. Responde SOLO con un objeto JSON con las claves " +
        "\"asunto\" (el tema de la consulta, pocas palabras) y \"resumen\" (lo importante en una o dos " +
        "frases), y además \"name\", \"phone\" y \"email\" si el cliente los ha dado. Nada más."

    /** Bloque para el prompt con los datos conocidos del contacto; "" si no hay ninguno. */
    fun promptBlock(lead: JSONObject?): String {
        lead ?: return ""
        val known = FIELDS.mapNotNull { (k, label) ->
            lead.optString(k).trim().takeIf { it.isNotEmpty() }?.let { "- $label: $it" }
        }
        return if (known.isEmpty()) "" else "LO QUE SABEMOS DE ESTE CLIENTE:\n" + known.joinToString("\n")
    }

    /** Cada tercer mensaje de un contacto existente. */
    fun shouldUpdate(lead: JSONObject?): Boolean {
        val n = lead?.optInt("n", 0) ?: 0
        return n > 0 && n % EVERY == 0
    }

    /** Pide a OpenAI el resumen en JSON y lo guarda en la ficha; una respuesta sin JSON no cambia nada. */
    fun update(c: Context, key: String, hist: JSONArray) {
        val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", PROMPT))
        for (i in 0 until hist.length()) msgs.put(hist.get(i))
        val reply = OpenAi.chat(c, msgs)
        val start = reply.indexOf('{')
        val end = reply.lastIndexOf('}')
        if (start < 0 || end < start) return
        val o = try { JSONObject(reply.substring(start, end + 1)) } catch (_: Exception) { return }
        Store.updateLead(c, key, o)
    }
}
