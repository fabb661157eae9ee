package com.selvato.aichat

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/** Lista de anuncios guardados; cada uno se abre para editarlo. */
class AdsActivity : AppCompatActivity() {

    override fun onResume() { super.onResume(); build() }

    private fun build() {
        val col = Ui.page(this)
        Ui.button(col, "Nuevo anuncio") { startActivity(Intent(this, AdEditActivity::class.java)) }
        val ads = Store.ads(this)
        if (ads.isEmpty()) Ui.text(col, "Todavía no hay anuncios.")
        for (ad in ads) {
            val line = String.format(Locale.US, "%s · %02d:%02d · %s", ad.title.ifBlank { "(sin título)" },
                ad.hour, ad.minute, if (ad.enabled) "activo" else "pausado")
            Ui.button(col, line, "ghost") {
                startActivity(Intent(this, AdEditActivity::class.java).putExtra("id", ad.id))
            }
        }
    }
}
