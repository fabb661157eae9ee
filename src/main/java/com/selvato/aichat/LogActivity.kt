package com.selvato.aichat

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Registro de lo que ha hecho el bot, lo más reciente arriba. */
class LogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = Ui.page(this)
        val empty = "El registro está vacío."
        lateinit var log: TextView
        Ui.button(col, "Borrar registro", "danger") { Store.clearLog(this); log.text = empty }
        log = Ui.text(col, Store.logText(this).ifBlank { empty }, 12f)
    }
}
