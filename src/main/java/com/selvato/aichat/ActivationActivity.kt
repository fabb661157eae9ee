/*
 * Builds a license status and activation screen out of Ui helpers, showing License.statusText and
 * a key field prefilled from License.key. Each button runs its License call on a plain background
 * thread and then posts back to the UI thread to refresh the status line, so the screen stays
 * responsive while the check runs.
 */
package com.selvato.aichat

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Pantalla de estado y activación: el dueño pega su llave y la comprueba.
 */
class ActivationActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var keyInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = Ui.page(this)

        Ui.header(col, "Estado")
        status = Ui.text(col, License.statusText(this), 15f)

        Ui.header(col, "Tu llave")
        keyInput = Ui.input(col, "Llave (AIC-XXXX-XXXX-XXXX-XXXX)", License.key(this))
        Ui.button(col, "Activar") {
            // The key is read on the UI thread before the worker starts, so the background code
            // never touches the view.
            val k = keyInput.text.toString()
            Toast.makeText(this, "Comprobando…", Toast.LENGTH_SHORT).show()
            Thread {
                // A null result counts as success, and any other value is shown to the user as the
                // error message.
                val err = License.activate(applicationContext, k)
                runOnUiThread {
                    // The worker can finish after the user has left the screen, so the update is
                    // skipped once the activity is finishing.
                    if (isFinishing) return@runOnUiThread
                    status.text = License.statusText(this)
                    Toast.makeText(this, err ?: "Llave activada en este teléfono", Toast.LENGTH_LONG).show()
                }
            }.start()
        }
        Ui.button(col, "Comprobar ahora", "ghost") {
            Thread {
                License.sync(applicationContext)
                runOnUiThread {
                    if (!isFinishing) status.text = License.statusText(this)
                }
            }.start()
        }

        Ui.space(col)
        Ui.text(col, "Introduce la llave de tu cuenta de licencias.example. Funciona en un solo teléfono.", 13f)
    }
}
