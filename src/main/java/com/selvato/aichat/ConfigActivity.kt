/*
 * Edits what the bot answers with: the OpenAI key and model, the business name, data, instructions
 * and review link, and an optional bridge address and token for an external database. Fields are
 * filled from Store on create and written back by save. Save runs on the Save button, before each
 * test and on every pause. The test button saves first so that OpenAi.systemPrompt and OpenAi.chat
 * see the current text. It then calls them on a background thread and shows the reply, or the
 * error message, in a dialog on the UI thread.
 */
package com.selvato.aichat

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

/** Datos que el bot usa para responder: ChatGPT (API key del cliente) y su empresa. */
class ConfigActivity : AppCompatActivity() {

    private lateinit var apiKey: EditText
    private lateinit var model: EditText
    private lateinit var bizName: EditText
    private lateinit var bizData: EditText
    private lateinit var instructions: EditText
    private lateinit var reviewLink: EditText
    private lateinit var dbUrl: EditText
    private lateinit var dbToken: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = Ui.page(this)

        Ui.header(col, "ChatGPT")
        apiKey = Ui.input(col, "API key de OpenAI (sk-...)", Store.str(this, "apiKey"), secret = true)
        // Falls back to Store.DEFAULT_MODEL when nothing is stored; save applies the same default
        // to a blank entry.
        model = Ui.input(col, "Modelo", Store.str(this, "model", Store.DEFAULT_MODEL))

        Ui.header(col, "Empresa o marca")
        bizName = Ui.input(col, "Nombre (ej. ABC Abogados)", Store.str(this, "bizName"))
        bizData = Ui.input(col,
            "Datos de la empresa: servicios, precios, horarios, dirección, teléfono, web, preguntas frecuentes…",
            Store.str(this, "bizData"), lines = 8)
        // A blank stored value shows OpenAi.DEFAULT_INSTRUCTIONS, so saving without edits stores
        // those defaults as text.
        instructions = Ui.input(col, "Cómo debe responder",
            Store.str(this, "instructions").ifBlank { OpenAi.DEFAULT_INSTRUCTIONS }, lines = 5)
        reviewLink = Ui.input(col, "Enlace para pedir reseñas a clientes satisfechos (tu ficha de Google Maps)",
            Store.str(this, "reviewLink"))

        Ui.header(col, "Base de datos externa (opcional)")
        Ui.text(col, "Si tu programa de gestión tiene instalado el puente de aichat.example, el bot puede consultar " +
            "los datos del cliente que escribe (por su número de teléfono) para contestarle.", 12f)
        dbUrl = Ui.input(col, "Dirección del puente (https://…)", Store.str(this, "dbUrl"))
        dbToken = Ui.input(col, "Token del puente", Store.str(this, "dbToken"), secret = true)

        Ui.button(col, "Guardar") {
            save()
            Toast.makeText(this, "Guardado", Toast.LENGTH_SHORT).show()
        }

        Ui.header(col, "Probar el bot")
        val test = Ui.input(col, "Mensaje de un cliente", "Hola, ¿cuánto cuesta una consulta?")
        Ui.button(col, "Ver qué respondería", "ghost") {
            save()
            val msg = test.text.toString().trim()
            // A message that is empty after trimming skips the request, although the fields were
            // already saved.
            if (msg.isEmpty()) return@button
            Toast.makeText(this, "Preguntando a ChatGPT…", Toast.LENGTH_SHORT).show()
            // The network call runs off the main thread. Any exception becomes an ERROR: text,
            // which is shown instead of a reply.
            Thread {
                val out = try {
                    val msgs = JSONArray()
                    msgs.put(JSONObject().put("role", "system")
                        .put("content", OpenAi.systemPrompt(this, "WhatsApp", false)))
                    msgs.put(JSONObject().put("role", "user").put("content", msg))
                    OpenAi.chat(this, msgs)
                } catch (e: Exception) {
                    "ERROR: " + e.message
                }
                runOnUiThread {
                    // Skips the dialog if the activity is finishing by the time the reply arrives.
                    if (!isFinishing) {
                        AlertDialog.Builder(this).setTitle("Respuesta del bot")
                            .setMessage(out).setPositiveButton("OK", null).show()
                    }
                }
            }.start()
        }
    }

    /**
     * Trims every field before storing. Only the model gets a default; other blank fields are
     * stored as empty strings.
     */
    private fun save() {
        Store.put(this, "apiKey", apiKey.text.toString().trim())
        Store.put(this, "model", model.text.toString().trim().ifBlank { Store.DEFAULT_MODEL })
        Store.put(this, "bizName", bizName.text.toString().trim())
        Store.put(this, "bizData", bizData.text.toString().trim())
        Store.put(this, "instructions", instructions.text.toString().trim())
        Store.put(this, "reviewLink", reviewLink.text.toString().trim())
        Store.put(this, "dbUrl", dbUrl.text.toString().trim())
        Store.put(this, "dbToken", dbToken.text.toString().trim())
    }

    override fun onPause() {
        super.onPause()
        save()
    }
}
