package com.selvato.aichat

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Escucha notificaciones de las apps con canal conocido y -si hay acceso por
 * licencia y el canal esta activado- genera y envia una respuesta automatica.
 */
class BotNotificationListener : NotificationListenerService() {

    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Memory updates use their own thread, so a slow update never holds back the reply queue.
     */
    private val memExec = Executors.newSingleThreadExecutor()   // actualiza memorias en 2do plano
    // Dedupe de notificaciones ya procesadas (clave -> momento en que se vio).
    private val seen = LinkedHashMap<String, Long>()
    // Bloqueo POR chat: nunca se procesan 2 respuestas del mismo chat a la vez.
    private val busy = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // Espaciado: tiempos de respuesta por chat, para el limite por hora.
    private val replyTimes = HashMap<String, MutableList<Long>>()
    // Ultimo TEXTO que el bot envio a cada chat. Si la "nueva" notificacion
    // trae exactamente lo que el bot acaba de mandar, es el eco y se ignora.
    private val lastBotText = ConcurrentHashMap<String, String>()

    override fun onListenerConnected() {
        Store.log(this, "Lector de notificaciones conectado")
        License.startPolling(this)
    }

    override fun onDestroy() { exec.shutdown(); memExec.shutdown(); super.onDestroy() }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        // Any exception is logged, so one bad notification does not stop the listener.
        try { handle(sbn) } catch (e: Exception) { Store.log(this, "Error leyendo notificación: ${e.message}") }
    }

    private fun handle(sbn: StatusBarNotification) {
        if (!Store.bool(this, "enabled", false)) return
        if (!Store.bool(this, "consent", false)) return
        val ch = Channels.forPackage(sbn.packageName) ?: return
        // A channel with no stored setting counts as enabled.
        if (!Store.bool(this, "channel_${ch.id}", true)) return
        // Revalida la licencia en segundo plano; sin acceso no se responde nada.
        License.syncAsync(this)
        if (!License.hasAccess(this)) return

        val n = sbn.notification ?: return
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return   // resumen del grupo, no es un mensaje
        if (sbn.isOngoing) return                                      // notificacion persistente, no un mensaje

        // Se lee el ÚLTIMO mensaje desde MessagingStyle si existe; si no, se
        // usan el titulo y EXTRA_TEXT de la notificacion.
        val ex = n.extras ?: return
        val title = ex.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim() ?: ""
        var text = ex.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim() ?: ""
        val convTitle = ex.getCharSequence("android.conversationTitle")?.toString()?.trim() ?: ""
        var sender = title
        var isGroup = ex.getBoolean("android.isGroupConversation", false)
        var fromSelf = false
        var msgTime = 0L      // "cuando" del ultimo mensaje: identifica el mensaje real
        var hasStyle = false  // llego como MessagingStyle (mensaje real de chat)

        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        if (style != null && style.messages.isNotEmpty()) {
            hasStyle = true
            val last = style.messages[style.messages.size - 1]
            text = last.text?.toString()?.trim() ?: ""
            msgTime = last.timestamp
            val p = last.person
            // A MessagingStyle message with no person is the phone user's own message.
            if (p == null) fromSelf = true else sender = p.name?.toString() ?: sender  // null = mensaje PROPIO
            if (style.isGroupConversation) isGroup = true
            // respaldo por nombre: si el remitente coincide con quien usa el telefono
            val me = style.user.name?.toString()?.trim() ?: ""
            if (me.isNotEmpty() && sender.trim() == me) fromSelf = true
        }
        // Mensaje PROPIO: el remitente puede venir enmascarado como "Tú"/"You"
        // (tambien en distinto idioma). Esos SIEMPRE se ignoran.
        if (!fromSelf && SELF_NAMES.any { it.equals(sender.trim(), true) || it.equals(title, true) }) fromSelf = true
        // Sin remitente o sin texto => no hay nada que contestar.
        if (fromSelf || title.isEmpty() || text.isEmpty()) return

        val rawName = if (isGroup && convTitle.isNotEmpty()) convTitle else title
        // Se quita el sufijo de conteo (p. ej. "(9 archivados)") para que las
        // variantes de la misma conversacion compartan la misma clave.
        val convName = rawName.replace(Regex("""\s*\(\d+ [^)]*\)\s*$"""), "").trim()
        // This key is shared by the history, the echo check, the hourly limit and the per-chat
        // lock.
        val key = "${sbn.packageName}|$convName"
        // Aprende el nombre del grupo para que se pueda deseleccionar (bloquear)
        // desde la lista de grupos de la app.
        if (isGroup && (sbn.packageName == "com.whatsapp" || sbn.packageName == "com.whatsapp.w4b")) {
            Store.addGroup(this, sbn.packageName, convName)
        }

        // Dedupe por MENSAJE exacto: la misma clave + texto + hora del mensaje.
        // Sin marca de tiempo, red de seguridad con ventana de 60 s.
        val now = System.currentTimeMillis()
        val dk = "$key|$text|$msgTime"
        synchronized(seen) {
            val tt = seen[dk]
            // With a message timestamp, a repeat of the same key, text and time is always dropped
            // while it stays in the map. With msgTime 0, a repeat is only dropped within 60 s of
            // the last sighting.
            if (tt != null && (msgTime != 0L || now - tt < 60_000)) return
            seen[dk] = now
            // The map keeps insertion order, and putting an existing key again does not move it.
            // Past 600 entries the 200 oldest are removed, leaving 401.
            if (seen.size > 600) {
                val it = seen.keys.iterator(); var k = 0
                while (it.hasNext() && k++ < 200) { it.next(); it.remove() }
            }
        }
        // Eco del propio bot: compara con lo ultimo que el bot envio a este chat.
        if (lastBotText[key] == text) return
        // guard de tiempo: si el mismo texto ya se proceso en este chat
        // (clave por remitente) hace menos de 2 min, es eco/repeticion.
        val dk2 = "t|$key|$sender|$text"
        // This second guard ignores the message time and uses its own "t|" prefix in the same map.
        // The same text from the same sender in this chat is skipped for 120 s even if the
        // timestamp differs.
        synchronized(seen) { val tt = seen[dk2]; if (tt != null && now - tt < 120_000) return; seen[dk2] = now }

        // "replyGroups" controla TODOS los grupos.
        if (isGroup && !Store.bool(this, "replyGroups", true)) return

        val action = findReplyAction(n)
        // Canal de la notificacion y categoria ANDROID (msg = mensaje).
        val category = n.category ?: ""
        val chanIdLower = n.channelId?.lowercase() ?: ""
        // MessagingStyle o la categoria "msg" marcan un mensaje de chat; si no,
        // se mira el nombre del canal de la notificacion.
        val looksLikeMessage = hasStyle || category == Notification.CATEGORY_MESSAGE ||
            listOf("chat", "messag", "mensaje", "inbox", "direct", "dm").any { chanIdLower.contains(it) }
        // The accessibility path is used only when there is no reply action. It also needs a
        // content intent to open the chat, signs of a chat message, the option turned on and the
        // service running.
        val canAcc = action == null && n.contentIntent != null && looksLikeMessage &&
            Store.bool(this, "accFallback", false) && BotAccessibilityService.instance != null
        if (action == null && !canAcc) {
            Store.log(this, "${ch.label} · $convName: sin respuesta rápida (canalNotif=$chanIdLower, cat=$category). No contestado.")
            return
        }

        // Espaciado: tope de respuestas por chat y por hora.
        val maxPerHour = Store.int(this, "maxPerHour", 20)
        // Entries older than one hour are pruned first. The slot is taken before the busy check
        // and before the model answers. A message dropped as busy, a NO_REPLY or an error still
        // uses up the hourly budget.
        val rl = replyTimes.getOrPut(key) { mutableListOf() }.also { it.removeAll { t -> now - t > 3_600_000 } }
        if (rl.size >= maxPerHour) { Store.log(this, "${ch.label} · $convName: tope de $maxPerHour respuestas/hora alcanzado"); return }
        rl.add(now)

        // In groups the sender's name is prefixed, so the model can tell who is speaking.
        val incoming = if (isGroup) "$sender: $text" else text
        val chName = ch.label + if (isGroup) " (grupo \"$convName\")" else ""
        // Agente asignado a este canal: se usa en el prompt y en el registro.
        val agent = Agents.forChannel(this, ch.id)
        val agLbl = if (agent != null && agent.optString("name").isNotBlank()) " [${agent.optString("name")}]" else ""
        // The key is only freed in the finally block below. A message that arrives while this chat
        // is being answered is dropped, not queued.
        if (!busy.add(key)) return   // ya se esta contestando un mensaje este chat
        exec.execute {
            try {
                // Registra el contacto (en grupos, por remitente).
                if (!isGroup) Store.upsertLead(this, key, convName, ch.label, text)
                else Store.upsertLead(this, "$key|$sender", "$sender ($convName)", ch.label, text)

                val hist = Store.history(this, key)
                hist.put(JSONObject().put("role", "user").put("content", incoming))

                // Memoria del contacto y datos de la base externa (solo en chats individuales).
                var memo = ""
                if (!isGroup) {
                    memo = Memory.promptBlock(Store.lead(this, key))
                    val db = ExternalDb.context(this, key, convName, text)
                    if (db.isNotEmpty()) memo = (memo + "\n\n" + db).trim()
                }
                val msgs = JSONArray()
                msgs.put(JSONObject().put("role", "system")
                    .put("content", OpenAi.systemPrompt(this, chName, isGroup, memo, agent)))
                for (i in 0 until hist.length()) msgs.put(hist.get(i))

                val reply = OpenAi.chat(this, msgs)
                // The user turn is saved even without a reply, so the next answer still sees this
                // message.
                if (reply.isEmpty() || reply.contains(OpenAi.NO_REPLY)) { Store.saveHistory(this, key, hist); return@execute }

                // Espera natural antes de enviar (delaySec = base; se suma azar
                // para que no parezca maquina).
                val delaySec = Store.int(this, "delaySec", 4).coerceIn(0, 120)
                // There is a single reply thread, so this sleep delays replies to every chat. With
                // delaySec 4 it waits between 4000 and 5999 ms.
                Thread.sleep(delaySec * 1000L + kotlin.random.Random.nextLong(0, 2000))

                hist.put(JSONObject().put("role", "assistant").put("content", reply))
                Store.saveHistory(this, key, hist)
                // This is recorded before sending, so the notification that echoes the bot's own
                // reply already matches the check above.
                lastBotText[key] = reply
                if (action != null) {
                    sendQuickReply(action, reply)
                    Store.log(this, "${ch.label}$agLbl · $convName ← $reply")
                } else {
                    // Sin accion de respuesta: se encola para el servicio de accesibilidad.
                    val ok = BotAccessibilityService.enqueue(
                        BotAccessibilityService.Task.Reply(sbn.packageName, n.contentIntent, reply)
                    )
                    Store.log(this, "${ch.label} · $convName ← (por accesibilidad${if (ok) "" else ", servicio no activo"}) $reply")
                }
                // Actualiza la memoria en otro hilo (para que no bloquee el envio).
                if (!isGroup && Memory.shouldUpdate(Store.lead(this, key))) {
                    memExec.execute { try { Memory.update(this, key, hist) } catch (e: Exception) { Store.log(this, "${ch.label} · $convName: memoria no actualizada: ${e.message}") } }
                }
            } catch (e: Exception) {
                Store.log(this, "${ch.label} · $convName: ERROR ${e.message}")
            } finally { busy.remove(key) }
        }
    }

    /** Busca una acción con entrada de texto libre (tipo "Responder") en la
     *  notificación original o en sus acciones de Wear OS. Sin ella la
     *  notificación no es contestable sin abrir la app. */
    private fun findReplyAction(n: Notification): Notification.Action? {
        n.actions?.forEach { a -> if (a != null && hasFreeFormInput(a)) return a }
        try {
            val wearable = Notification.WearableExtender(n)
            // Wear OS actions are only tried when the notification's own actions have no free-form
            // input. Any failure reading them just means no action is found.
            wearable.actions.forEach { a -> if (a != null && hasFreeFormInput(a)) return a }
        } catch (_: Exception) {}
        return null
    }

    /** la accion tiene alguna entrada de texto libre? */
    private fun hasFreeFormInput(a: Notification.Action): Boolean {
        a.remoteInputs?.let { inputs ->
            if (inputs.any { it.allowFreeFormInput }) return true
        }
        return false
    }

    /** Responde escribiendo en el RemoteInput y disparando el PendingIntent. */
    private fun sendQuickReply(action: Notification.Action, reply: String) {
        val inputs = action.remoteInputs ?: return
        val results = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val bundle = Bundle()
        // The same reply is written under every RemoteInput result key of the action.
        for (inp in inputs) bundle.putCharSequence(inp.resultKey, reply)
        RemoteInput.addResultsToIntent(inputs, results, bundle)
        action.actionIntent.send(this, 0, results)
    }

    private companion object {
        val SELF_NAMES = listOf("Tú", "Tu", "You", "Yo")
    }
}
