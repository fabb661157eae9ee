/*
 * Shows the stored leads, newest first, with a button that shares them all as semicolon-separated
 * text. build() redraws the whole page from Store.leads on every resume and after clearing, so the
 * list is current when the user comes back to it. The export text is filled in by the same loop
 * that draws each lead, and is read only when the button is tapped. Clearing asks for
 * confirmation, then empties the store and redraws.
 */
package com.selvato.aichat

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Libreta de clientes (leads) + exportación CSV.
class LeadsActivity : AppCompatActivity() {

    override fun onResume() { super.onResume(); build() }

    private fun build() {
        val root = Ui.page(this)
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val arr = Store.leads(this)
        // The header names six fields, in the same order the loop appends them.
        val csv = StringBuilder("nombre;canal;telefono;correo;ultimo_mensaje;fecha\n")
        val all = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) all.add(arr.getJSONObject(i))
        all.sortByDescending { it.optLong("ts") } // más reciente primero

        // arriba de todo: exportar (siempre visible, aunque todavía no haya nadie)
        Ui.button(root, "Exportar (${all.size})", "ghost") {
            // The export count is fixed when the page is built, but the text is read only on tap,
            // after the loop below has added every row.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, csv.toString())
            startActivity(Intent.createChooser(send, "Exportar clientes"))
        }
        if (all.isEmpty()) Ui.text(root, "Todavía no ha escrito nadie.")

        for (lead in all) {
            // A lead with no ts gets 0, so it shows the epoch date and sorts last.
            val cuando = fmt.format(Date(lead.optLong("ts")))
            val nombre = lead.optString("name")
            // In name and last, semicolons become commas and newlines become spaces, so each lead
            // stays on one six-field row. Channel, phone and email are appended unchanged.
            csv.append(nombre.replace(";", ",").replace("\n", " ")).append(';')
                .append(lead.optString("channel")).append(';')
                .append(lead.optString("phone")).append(';')
                .append(lead.optString("email")).append(';')
                .append(lead.optString("last").replace(";", ",").replace("\n", " ")).append(';')
                .append(cuando).append('\n')

            Ui.header(root, nombre)
            val info = StringBuilder()
            info.append(lead.optString("channel")).append(" · ").append(cuando)
            val tel = lead.optString("phone")
            if (tel.isNotEmpty()) info.append("\nTel: ").append(tel)
            val mail = lead.optString("email")
            if (mail.isNotEmpty()) info.append("\nCorreo: ").append(mail)
            val asunto = lead.optString("asunto")
            if (asunto.isNotEmpty()) info.append("\nAsunto: ").append(asunto)
            // The last message is always shown in quotes, even when it is empty.
            info.append("\n«").append(lead.optString("last")).append("»")
            val resumen = lead.optString("resumen")
            if (resumen.isNotEmpty()) info.append("\n\nMemoria: ").append(resumen)
            Ui.text(root, info.toString())
        }
        if (all.isNotEmpty()) {
            Ui.space(root, 24)
            Ui.button(root, "Borrar todas las fichas", "danger") {
                AlertDialog.Builder(this).setMessage("¿Borrar todas las fichas?")
                    .setPositiveButton("Borrar") { _, _ -> Store.clearLeads(this); build() }
                    .setNegativeButton("Cancelar", null).show()
            }
        }
    }
}
