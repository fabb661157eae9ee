/*
 * Builds a settings screen from the channel list and stored flags. Switches write their Store key
 * as soon as they are toggled, while the two number fields are read back and saved only in
 * onPause. Each channel's flag key is built from its id, so an id in Channels must stay stable for
 * existing settings to carry over. The agent section appears only when Agents.summary returns
 * non-empty text.
 */
package com.selvato.aichat

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

/** Activa/desactiva las apps en las que contesta y ajusta el ritmo. */
class ChannelsActivity : AppCompatActivity() {

    /**
     * Kept as fields because onPause reads them; onCreate assigns them before any pause can
     * happen.
     */
    private lateinit var delay: EditText
    private lateinit var maxHour: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = Ui.page(this)

        val agents = Agents.summary(this)
        if (agents.isNotEmpty()) {
            Ui.header(col, "Agentes de soporte")
            Ui.text(col, agents)
            Ui.text(col, "Los agentes se crean y editan en el panel web (aichat.example → Acceder → Agentes).", 12f)
        }

        Ui.header(col, "Apps en las que contesta")
        for (ch in Channels.ALL) {
            // The key is channel_ plus the id, for example channel_whatsapp. It defaults to on
            // when nothing has been stored yet.
            Ui.switch_(col, ch.label, Store.bool(this, "channel_${ch.id}", true)) {
                Store.put(this, "channel_${ch.id}", it)
            }
        }

        Ui.header(col, "Grupos")
        Ui.switch_(col, "Contestar también en grupos", Store.bool(this, "replyGroups", true)) {
            Store.put(this, "replyGroups", it)
        }
        Ui.switch_(col, "En grupos, solo a mensajes relacionados con la empresa",
            Store.bool(this, "groupsOnlyRelated", false)) {
            Store.put(this, "groupsOnlyRelated", it)
        }
        Ui.text(col, "Apagado = contesta a todos los mensajes de todos los grupos.", 12f)

        Ui.header(col, "Sin «Responder»")
        Ui.switch_(col, "Contestar abriendo el chat (accesibilidad)", Store.bool(this, "accFallback", false)) {
            accFallback(it)
        }
        Ui.text(col, "Si la notificación no trae «Responder», el bot abre el chat, escribe y envía.", 12f)

        Ui.header(col, "Ritmo")
        delay = Ui.input(col, "Segundos de espera antes de contestar",
            Store.int(this, "delaySec", 4).toString(), number = true)
        maxHour = Ui.input(col, "Máximo de respuestas por conversación y hora",
            Store.int(this, "maxPerHour", 20).toString(), number = true)

        Ui.text(col, "El bot contesta en las apps cuya notificación trae el botón «Responder». " +
            "Mantén activadas las notificaciones de cada app y los chats sin silenciar.", 12f)
    }

    private fun accFallback(on: Boolean) {
        Store.put(this, "accFallback", on)
    }

    /**
     * Saves the rhythm fields on every pause. maxPerHour is raised to at least 1, so an entered 0
     * is stored as 1. delaySec keeps whatever Ui.num returns, with 4 as its fallback.
     */
    override fun onPause() {
        super.onPause()
        Store.put(this, "delaySec", Ui.num(delay, 4))
        Store.put(this, "maxPerHour", Ui.num(maxHour, 20).coerceAtLeast(1))
    }
}
