/*
 * Stand-in for OpenAI's chat completions (POST /v1/chat/completions), in the API's answer shape
 * (choices[0].message.content). A missing Bearer key gets 401 with error.message. The answer is
 * computed from the request: a chat reply quoting the model and the last user message, or, when the
 * system message asks for a JSON object, one built from the user messages (asunto, resumen, and the
 * email and phone found in them). Point OpenAi.chat at it with the JVM property "aichat.openai.url"
 * set to the address that start() returns.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

object OpenAiStub {
    private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+")
    private val PHONE = Regex("\\+?\\d[\\d ]{7,14}\\d")

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).answer { ex, req ->
            val key = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            if (ex.requestURI.path != "/v1/chat/completions") return@answer 404 to error("Unknown path")
            if (key.isEmpty()) return@answer 401 to error("You didn't provide an API key.")
            val msgs = req.optJSONArray("messages") ?: JSONArray()
            val all = (0 until msgs.length()).map { msgs.getJSONObject(it) }
            val system = all.firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
            val users = all.filter { it.optString("role") == "user" }.map { it.optString("content") }
            val content = if ("JSON" in system) summary(users).toString()
                else "Gracias por escribir. Sobre «${users.lastOrNull().orEmpty()}»: te lo confirmamos enseguida. " +
                    "[${req.optString("model")}]"
            200 to JSONObject().put("choices", JSONArray().put(JSONObject()
                .put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", content))))
        }
        return "http://127.0.0.1:${s.address.port}/v1/chat/completions"
    }

    private fun summary(users: List<String>): JSONObject {
        val text = users.joinToString(" ")
        return JSONObject().put("asunto", users.firstOrNull().orEmpty().take(60))
            .put("resumen", "El cliente escribió: " + users.joinToString(" / ").take(200))
            .put("email", EMAIL.find(text)?.value.orEmpty())
            .put("phone", PHONE.find(text)?.value.orEmpty())
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))
}
