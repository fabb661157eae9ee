package com.selvato.aichat

import android.content.Intent
import android.graphics.Typeface
import android.provider.Settings
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

/** Inicio: estado, interruptor del bot, accesos a cada pantalla y lo último del registro. */
class MainActivity : AppCompatActivity() {

    /** Se reconstruye al volver, para reflejar permisos y ajustes cambiados fuera. */
    override fun onResume() { super.onResume(); build() }

    private fun build() {
        val col = Ui.page(this, titleBar = false)
        val notif = NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        val acc = BotAccessibilityService.instance != null

        Ui.header(col, getString(R.string.app_name)).textSize = 24f
        val chips1 = Ui.row(col).apply { gravity = Gravity.CENTER_VERTICAL }
        chips1.addView(ImageView(this).apply { setImageResource(R.drawable.ic_estado); setColorFilter(Ui.YELLOW) },
            LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)).apply { rightMargin = Ui.dp(this@MainActivity, 10) })
        Ui.chip(chips1, "Notificaciones", if (notif) Ui.OK else Ui.RED)
        Ui.chip(chips1, "Accesibilidad", if (acc) Ui.OK else Ui.RED)
        val chips2 = Ui.row(col, 8)
        Ui.chip(chips2, "Licencia", if (License.hasAccess(this)) Ui.OK else Ui.RED)
        Ui.chip(chips2, "API key", if (Store.str(this, "apiKey").isNotBlank()) Ui.OK else Ui.RED)

        val on = Store.bool(this, "enabled", false)
        val power = Ui.card(col, green = on).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true; setOnClickListener { toggle(on) }
        }
        power.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_power)
            setBackgroundResource(if (on) R.drawable.bg_power_on else R.drawable.bg_power_off)
            val p = Ui.dp(this@MainActivity, 14); setPadding(p, p, p, p)
        }, LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 64)))
        power.addView(TextView(this).apply {
            text = if (on) "Encendido" else "Apagado"; textSize = 22f; setTextColor(Ui.WHITE)
            setTypeface(typeface, Typeface.BOLD); setPadding(Ui.dp(this@MainActivity, 18), 0, 0, 0)
        })

        if (!notif) Ui.button(col, "Dar acceso a las notificaciones", "green") {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        if (!acc) Ui.button(col, "Activar la accesibilidad", "ghost") {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        val r1 = Ui.row(col)
        Ui.tile(r1, R.drawable.ic_empresa, "Empresa", "ChatGPT y datos", false) { open(ConfigActivity::class.java) }
        Ui.tile(r1, R.drawable.ic_canales, "Canales", "Apps y ritmo", true) { open(ChannelsActivity::class.java) }
        val r2 = Ui.row(col)
        Ui.tile(r2, R.drawable.ic_anuncios, "Anuncios", "Publicar en grupos", false) { open(AdsActivity::class.java) }
        Ui.tile(r2, R.drawable.ic_fichas, "Fichas", "Clientes", true) { open(LeadsActivity::class.java) }
        val r3 = Ui.row(col)
        Ui.tile(r3, R.drawable.ic_registro, "Registro", "Qué ha hecho", false) { open(LogActivity::class.java) }
        Ui.tile(r3, R.drawable.ic_llave, "Licencia", "Tu llave", true) { open(ActivationActivity::class.java) }

        Ui.header(col, "Últimos mensajes")
        Ui.text(col, Store.logTail(this, 6).ifBlank { "Todavía no hay actividad." }, 12f)
    }

    /** Encender pide una vez el consentimiento; apagar no pregunta. */
    private fun toggle(on: Boolean) {
        if (on || Store.bool(this, "consent", false)) {
            Store.put(this, "enabled", !on); build(); return
        }
        AlertDialog.Builder(this).setTitle("Antes de encender")
            .setMessage("El bot leerá las notificaciones de las apps de chat que actives, enviará esos " +
                "mensajes a OpenAI con tu API key y contestará en nombre de tu empresa.")
            .setPositiveButton("Acepto") { _, _ ->
                Store.put(this, "consent", true); Store.put(this, "enabled", true); build()
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun open(cls: Class<*>) = startActivity(Intent(this, cls))
}
