/*
 * Drives the config, channels and contact-book screens and checks what they store and show. askBot
 * opens a fresh config screen, taps the preview button and waits for a new dialog, then returns
 * its message text; that preview goes through the OpenAI stub started by standIns. Fields are
 * stored on Guardar or when the screen pauses, and the tests check both paths.
 */
package com.selvato.aichat

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2, 3 and 4: business and ChatGPT settings, channels and pace, the contact book. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun askBot(): String {
        // The earlier dialog is remembered so waitFor only accepts one opened by this tap.
        val before = ShadowDialog.getLatestDialog()
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        config.window.decorView.tap("Ver qué respondería")
        waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before } }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun configSavesAndShowsWhatTheBotWouldAnswer() {
        standIns()
        // With no API key saved, the preview answers with this error instead of calling OpenAI.
        assertEquals("ERROR: Falta la API key de OpenAI", askBot())

        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        val screen = config.get().window.decorView
        // The spaces around the key are trimmed before it is stored.
        screen.field("API key de OpenAI (sk-...)").setText(" sk-test ")
        screen.field("Nombre (ej. ABC Abogados)").setText("ABC Abogados")
        screen.tap("Guardar")
        assertEquals("sk-test", Store.str(app, "apiKey"))
        // The token is typed without tapping Guardar; pausing the screen alone stores it.
        screen.field("Token del puente").setText("t0k")
        config.pause()
        assertEquals("t0k", Store.str(app, "dbToken"))

        val answer = askBot()
        // The answer quotes the sample question and ends with the model name in brackets.
        assertTrue(answer, answer.contains("«Hola, ¿cuánto cuesta una consulta?»") && answer.endsWith("[gpt-4o-mini]"))
    }

    @Test
    fun channelsStoreSwitchesPaceAndShowAgents() {
        Remote.applyConfig(app, JSONObject().put("agents", JSONArray().put(JSONObject()
            .put("name", "Lucía").put("channels", JSONArray().put("instagram").put("telegram")))))
        val channels = Robolectric.buildActivity(ChannelsActivity::class.java).setup()
        val screen = channels.get().window.decorView
        // The agent's channels are listed under its name with capitalised labels.
        assertTrue("Lucía: Instagram, Telegram" in screen.texts())

        screen.tap("Telegram")
        // The channel starts on, so reading with a default of true proves the tap stored false.
        assertFalse(Store.bool(app, "channel_telegram", true))
        screen.tap("Contestar abriendo el chat (accesibilidad)")
        assertTrue(Store.bool(app, "accFallback", false))
        screen.field("Segundos de espera antes de contestar").setText("9")
        // Zero is raised to one answer per hour, as the read-back of 1 shows.
        screen.field("Máximo de respuestas por conversación y hora").setText("0")
        channels.pause()
        assertEquals(9, Store.int(app, "delaySec", 4))
        assertEquals(1, Store.int(app, "maxPerHour", 20))
    }

    @Test
    fun contactBookListsNewestFirstExportsAndDeletes() {
        Store.upsertLead(app, "wa|Ana", "Ana", "WhatsApp", "Hola; soy Ana, ana@mail.com")
        // The short pause makes Luis's time later than Ana's, so the newest-first order is
        // certain.
        Thread.sleep(5)
        Store.upsertLead(app, "tg|Luis", "Luis", "Telegram", "Mi número es 600 123 456")
        Store.updateLead(app, "wa|Ana", JSONObject().put("asunto", "Divorcio").put("resumen", "Pide cita"))
        val leads = Robolectric.buildActivity(LeadsActivity::class.java).setup().get()
        val texts = leads.window.decorView.texts()
        assertTrue(texts.indexOf("Luis") < texts.indexOf("Ana"))
        assertTrue(texts.any { "Correo: ana@mail.com" in it && "Asunto: Divorcio" in it && "Memoria: Pide cita" in it })

        leads.window.decorView.tap("Exportar (2)")
        // The export goes through a chooser, whose EXTRA_INTENT holds the send intent with the CSV
        // text.
        val send = shadowOf(leads).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val csv = send.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals("nombre;canal;telefono;correo;ultimo_mensaje;fecha", csv[0])
        // The phone number found in Luis's message fills its column and leaves the email empty.
        assertTrue(csv[1], csv[1].startsWith("Luis;Telegram;600 123 456;;Mi número es 600 123 456;"))
        // The semicolon in Ana's message is written as a comma, so the row keeps its six columns.
        assertTrue(csv[2], csv[2].startsWith("Ana;WhatsApp;;ana@mail.com;Hola, soy Ana, ana@mail.com;"))

        leads.window.decorView.tap("Borrar todas las fichas")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(0, Store.leads(app).length())
        assertTrue("Todavía no ha escrito nadie." in leads.window.decorView.texts())
    }
}
