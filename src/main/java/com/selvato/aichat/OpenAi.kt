/*
 * Builds a customer-service system prompt from stored business settings and sends chat messages to
 * the OpenAI Chat Completions endpoint. systemPrompt combines identity, business data, response
 * instructions and fixed rules into one string. chat posts whatever messages array it is given and
 * returns the first reply's trimmed text, or throws. Both methods read their settings only through
 * Store.
 */
package com.selvato.aichat

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Construcción del prompt del sistema y llamada a la Chat Completions de OpenAI. */
object OpenAi {

    /**
     * The prompt tells the model to answer with exactly this text for unrelated group messages, so
     * a reply can be compared against the same constant.
     */
    const val NO_REPLY = "NO_REPLY"

    /**
     * Used only when neither the agent nor the stored "instructions" setting is non-blank.
     */
    const val DEFAULT_INSTRUCTIONS =
        "Da una respuesta orientativa de nivel medio: útil y concreta, pero sin resolver el caso " +
        "completo ni dar un asesoramiento definitivo. Después invita al cliente a dejar su nombre, " +
        "teléfono y correo para que le contactemos, o a pedir una consulta."

    /**
     * @param channel red por la que llega el mensaje
     * @param extra   instrucciones extra que se añaden al final del prompt
     * @param agent   JSONObject {name, instructions, data} del agente;
     *                si es null se usan los ajustes de la empresa.
     */
    fun systemPrompt(c: Context, channel: String, isGroup: Boolean, extra: String = "", agent: JSONObject? = null): String {
        val biz = Store.str(c, "bizName").ifBlank { "la empresa" }
        val data = Store.str(c, "bizData").trim()
        // orEmpty covers a null agent, so all three agent fields end up as trimmed, possibly
        // empty, strings.
        val agentName = agent?.optString("name")?.trim().orEmpty()
        val agentInstr = agent?.optString("instructions")?.trim().orEmpty()
        val agentData = agent?.optString("data")?.trim().orEmpty()
        // Precedence is agent instructions, then the stored "instructions" setting, then
        // DEFAULT_INSTRUCTIONS. For example, an agent with blank instructions and an empty setting
        // gets the default text.
        val instr = agentInstr.ifBlank {
            Store.str(c, "instructions").ifBlank { DEFAULT_INSTRUCTIONS }
        }

        val sb = StringBuilder()
        // Both branches stop mid-sentence, and the append after them completes that sentence.
        if (agentName.isNotEmpty()) {
            sb.append("Eres $agentName, del equipo de atención al cliente de \"$biz\". Si te ")
              .append("preguntan con quién hablan, das ese nombre. ")
              .append("Contestas los mensajes que llegan por $channel ")
        } else {
            sb.append("Eres el asistente de atención al cliente de \"$biz\". ")
              .append("Contestas los mensajes que llegan por $channel ")
        }
        sb.append("en nombre de la empresa, en primera persona del plural, como una ")
          .append("persona más del equipo.\n\n")

        // Empty sections are left out entirely. The business data block always comes before the
        // channel-specific agent data.
        if (data.isNotEmpty()) {
            sb.append("DATOS DE LA EMPRESA (única fuente de verdad):\n").append(data).append("\n\n")
        }
        if (agentData.isNotEmpty()) {
            sb.append("DATOS PROPIOS DE ESTA RED ($channel):\n").append(agentData).append("\n\n")
        }
        sb.append("CÓMO RESPONDER:\n").append(instr).append("\n\n")

        sb.append("REGLAS:\n")
        sb.append("- Responde en el idioma del cliente, con tono natural de chat, máximo 3 o 4 ")
          .append("frases y sin formato markdown.\n")
        sb.append("- No inventes precios, plazos, direcciones ni datos que no estén arriba; si ")
          .append("no lo sabes, di que un compañero lo confirmará.\n")
        sb.append("- Si el cliente ya dio sus datos de contacto, agradéceselo y no se los ")
          .append("vuelvas a pedir.\n")
        sb.append("- No digas que eres una IA salvo que te lo pregunten directamente.\n")
        val review = Store.str(c, "reviewLink").trim()
        // The review invitation appears only in one-to-one chats that have a non-empty stored
        // link.
        if (review.isNotEmpty() && !isGroup) {
            sb.append("- Si el cliente dice que ya ha sido atendido y está satisfecho, o da ")
              .append("las gracias al terminar, invítale UNA sola vez a dejar su opinión ")
              .append("sincera en este enlace: ").append(review)
              .append(" . No ofrezcas nada a cambio ni insistas.\n")
        }
        if (isGroup) {
            sb.append("- Este mensaje llega de un GRUPO. Cada mensaje indica quién lo escribe. Sé breve.\n")
            // This rule needs both a group chat and the "groupsOnlyRelated" setting, which
            // defaults to false.
            if (Store.bool(c, "groupsOnlyRelated", false)) {
                sb.append("- Contesta solo si el mensaje es una pregunta o muestra interés ")
                  .append("relacionado con la empresa. Si no tiene que ver, responde exactamente ")
                  .append(NO_REPLY).append(" y nada más.\n")
            }
        }
        // Extra text goes last, after every built-in rule.
        if (extra.isNotBlank()) sb.append("\n").append(extra.trim()).append("\n")
        return sb.toString()
    }

    /**
     * Llama a chat/completions y devuelve el texto de respuesta.
     * @throws IllegalStateException si falta la API key.
     * @throws RuntimeException si la API responde con un código de error.
     * @throws IOException si falla la red.
     */
    @Throws(IOException::class, JSONException::class)
    fun chat(c: Context, messages: JSONArray): String {
        val key = Store.str(c, "apiKey").trim()
        // The key is checked before any connection is opened.
        if (key.isEmpty()) throw IllegalStateException("Falta la API key de OpenAI")
        val model = Store.str(c, "model").trim().ifBlank { Store.DEFAULT_MODEL }

        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)

        val con = URL(System.getProperty("aichat.openai.url", "https://api.openai.com/v1/chat/completions")).openConnection() as HttpURLConnection
        return try {
            con.apply {
                requestMethod = "POST"
                connectTimeout = 20000
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $key")
            }
            // Writing the body sends the request.
            con.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = con.responseCode
            // Non-2xx bodies arrive on errorStream. It may be null, and that case becomes an empty
            // string.
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val txt = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // Uses error.message when the body has that shape. Otherwise it falls back to the
                // first 200 characters of the raw text.
                val m = try {
                    JSONObject(txt).getJSONObject("error").getString("message")
                } catch (e: Exception) { txt.take(200) }
                throw RuntimeException("OpenAI $code: $m")
            }
            // Only the first choice is used. A missing choices array or content throws
            // JSONException.
            JSONObject(txt).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content").trim()
        } finally {
            // Runs on success and on every exception path.
            con.disconnect()
        }
    }
}
