/*
 * Checks the parts that build a reply: choosing an agent by channel, the contact's memory block,
 * the order of the system prompt, OpenAI error messages, and external database lookups with their
 * cache. Agents come from Remote.applyConfig, leads from Store.upsertLead, and the network parts
 * talk to the stub servers that standIns starts. The database test swaps the token and the URL
 * scheme in turn to show which answers come from the cache and which need a fresh call.
 */
package com.selvato.aichat

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DbBridgeStub

/** Jobs 8 (behind the licence check), 12, 13 and 14: agents, memory, the database bridge, the prompt. */
@RunWith(RobolectricTestRunner::class)
class ReplyPathTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The data text names the agent, so the prompt check can tell which agent's data got in.
     */
    private fun agent(name: String, vararg channels: String) = JSONObject().put("name", name)
        .put("instructions", "Trata de usted").put("data", "Horario de $name").put("channels", JSONArray(channels.toList()))

    @Test
    fun promptCarriesTheChannelsAgentAndTheContactsMemory() {
        Store.put(app, "bizName", "ABC Abogados"); Store.put(app, "bizData", "Consulta: 50 €")
        // Both agents list instagram; instagram must resolve to Lucía, the first in the list,
        // whatsapp to Pablo and telegram to no one.
        Remote.applyConfig(app, JSONObject().put("agents", JSONArray().put(agent("Lucía", "instagram"))
            .put(agent("Pablo", "instagram", "whatsapp"))))
        assertEquals("Lucía", Agents.forChannel(app, "instagram")!!.getString("name"))
        assertEquals("Pablo", Agents.forChannel(app, "whatsapp")!!.getString("name"))
        assertNull(Agents.forChannel(app, "telegram"))

        Store.upsertLead(app, "ig|ana", "Ana", "Instagram", "Soy ana@mail.com")
        val memo = Memory.promptBlock(Store.lead(app, "ig|ana"))
        // The block lists the name and the address found in the message text, under a fixed
        // heading.
        assertEquals("LO QUE SABEMOS DE ESTE CLIENTE:\n- Nombre: Ana\n- Correo: ana@mail.com", memo)
        val p = OpenAi.systemPrompt(app, "Instagram", false, memo, Agents.forChannel(app, "instagram"))
        assertTrue(p.startsWith("Eres Lucía, del equipo de atención al cliente de \"ABC Abogados\"."))
        // Every piece must be present, and the positions must already be sorted, so the prompt
        // keeps this order with the memory last.
        val order = listOf("DATOS DE LA EMPRESA", "Consulta: 50 €", "DATOS PROPIOS DE ESTA RED (Instagram):\nHorario de Lucía",
            "CÓMO RESPONDER:\nTrata de usted", "REGLAS:", memo).map { p.indexOf(it) }
        assertTrue("$order", order.all { it >= 0 } && order == order.sorted())
        // A blank name or a null lead gives an empty block.
        assertEquals("", Memory.promptBlock(JSONObject().put("name", " ")))
        assertEquals("", Memory.promptBlock(null))
    }

    @Test
    fun memoryUpdateFillsTopicAndSummaryForTheContactBook() {
        standIns()
        Store.put(app, "apiKey", "sk-test")
        val key = "com.whatsapp|Ana"
        // Before each of the first three messages no update is due; after the third one it is.
        for (n in 1..3) {
            assertFalse(Memory.shouldUpdate(Store.lead(app, key)))
            Store.upsertLead(app, key, "Ana", "WhatsApp", "mensaje $n")
        }
        assertTrue(Memory.shouldUpdate(Store.lead(app, key)))
        Memory.update(app, key, JSONArray()
            .put(JSONObject().put("role", "user").put("content", "Quiero divorciarme"))
            .put(JSONObject().put("role", "assistant").put("content", "Le ayudamos"))
            .put(JSONObject().put("role", "user").put("content", "Mi correo es ana@mail.com")))
        val lead = Store.lead(app, key)!!
        // The subject is taken from the first user message and the email from the later one.
        assertEquals(listOf("Quiero divorciarme", "ana@mail.com"), listOf(lead.getString("asunto"), lead.getString("email")))
        val shown = Robolectric.buildActivity(LeadsActivity::class.java).setup().get().window.decorView.texts()
        assertTrue(shown.any { "Asunto: Quiero divorciarme" in it &&
            "Memoria: El cliente escribió: Quiero divorciarme / Mi correo es ana@mail.com" in it })
    }

    @Test
    fun serverErrorsCarryTheirMessage() {
        standIns()
        Store.put(app, "apiKey", "sk-test")
        val url = System.getProperty("aichat.openai.url")
        // An unknown path makes the OpenAI stub answer 404; error("no error") fails the test if
        // chat returns, and finally restores the URL.
        System.setProperty("aichat.openai.url", "$url/x")
        try {
            OpenAi.chat(app, JSONArray()); error("no error")
        } catch (e: RuntimeException) {
            assertEquals("OpenAI 404: Unknown path", e.message)
        } finally { System.setProperty("aichat.openai.url", url) }
    }

    @Test
    fun externalDbFindsTheCustomerCachesExceptForCodesAndCallsOnlyHttps() {
        val url = standIns()
        Store.put(app, "dbUrl", url); Store.put(app, "dbToken", DbBridgeStub.TOKEN)
        // The bridge stub finds a customer by the end of the phone digits or by name, ignoring
        // case.
        val laura = ExternalDb.context(app, "wa|1", "+34 600 111 222", "Hola")
        assertTrue(laura.contains("Expediente AG22"))
        assertTrue(ExternalDb.context(app, "wa|2", "talleres ruiz", "Hola").contains("asesoría laboral"))
        assertEquals("", ExternalDb.context(app, "wa|3", "Desconocido", "Hola"))

        // From here the bridge answers 403, so any non-empty context must come from the cache.
        Store.put(app, "dbToken", "otro")
        // wa|1 gets the same context as before for a plain message.
        assertEquals(laura, ExternalDb.context(app, "wa|1", "+34 600 111 222", "¿Y la cita?"))
        // A message naming the file code must skip the cache, and with the bad token it returns
        // "".
        assertEquals("", ExternalDb.context(app, "wa|1", "+34 600 111 222", "¿Cómo va el AG22?"))
        // A contact not seen before has nothing cached, so it also gets "".
        assertEquals("", ExternalDb.context(app, "wa|4", "Laura Gómez", "Hola"))
        // Exactly one log line about the refused token is expected.
        assertEquals(1, Store.logText(app).lines().count { "Base de datos externa: no responde (Token no válido)" in it })

        // With the right token but a plain http address, nothing is returned: the bridge is only
        // called over HTTPS.
        Store.put(app, "dbToken", DbBridgeStub.TOKEN); Store.put(app, "dbUrl", url.replace("https:", "http:"))
        assertEquals("", ExternalDb.context(app, "wa|5", "Laura Gómez", "Hola"))
    }
}
