/*
 * Edits one ad, either loaded through the "id" extra or created fresh, on a form built in code.
 * The time picker, the enabled switch and image import write into ad at once. The text fields, day
 * boxes and app choice are read back only in save(). Saving stores the ad, removes the previously
 * stored image file if it was replaced, then schedules the ad. Publishing now and deleting also go
 * through AdScheduler. savedImage separates the stored image from later imports, so a replaced
 * unsaved import can be deleted without losing the stored one.
 */
package com.selvato.aichat

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

// Crear / editar / programar un anuncio publicitario con su propia hora.
class AdEditActivity : AppCompatActivity() {
    private lateinit var ad: Ad
    private lateinit var title: EditText
    private lateinit var desc: EditText
    private lateinit var groups: EditText
    private lateinit var business: RadioButton
    private lateinit var timeBtn: MaterialButton
    private lateinit var preview: ImageView
    /**
     * Keys are Calendar day constants, and the map keeps Monday-first insertion order. save()
     * turns the checked keys into ad.days.
     */
    private val dayBoxes = LinkedHashMap<Int, CheckBox>()
    // The image file that the stored ad points at; it is kept until save() stores another.
    private var savedImage = ""

    private val pick: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { importImage(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra("id")
        // If Store.ad finds nothing for the id, a blank Ad is edited instead.
        ad = if (id != null) Store.ad(this, id) ?: Ad() else Ad()
        savedImage = ad.image

        val col = Ui.page(this)
        title = Ui.input(col, "Título", ad.title)
        desc = Ui.input(col, "Descripción", ad.desc, lines = 4)

        Ui.button(col, "Elegir imagen", "ghost") { pick.launch("image/*") }
        preview = ImageView(this).apply { adjustViewBounds = true }
        col.addView(preview, LinearLayout.LayoutParams(-1, Ui.dp(this, 180)))
        showPreview()

        groups = Ui.input(col, "Grupos donde publicar (uno por línea, nombre exacto del grupo)",
            ad.groups.joinToString("\n"), lines = 4)

        Ui.header(col, "Dónde")
        val rg = RadioGroup(this)
        val normal = RadioButton(this).apply { text = "WhatsApp"; this.id = View.generateViewId() }
        business = RadioButton(this).apply { text = "WhatsApp Business"; this.id = View.generateViewId() }
        rg.addView(normal); rg.addView(business)
        // Any pkg other than the Business package, including an empty one, selects plain WhatsApp.
        rg.check(if (ad.pkg == "com.whatsapp.w4b") business.id else normal.id)
        col.addView(rg)

        Ui.header(col, "Cuándo")
        timeBtn = Ui.button(col, "", "ghost") {
            // The picker uses 24-hour mode. The chosen time lives in ad only until save() stores
            // it; leaving without saving drops it.
            android.app.TimePickerDialog(this, { _, h, m ->
                ad.hour = h; ad.minute = m; showTime()
            }, ad.hour, ad.minute, true).show()
        }
        showTime()

        Ui.text(col, "Días (sin marcar ninguno = todos los días):", 13f)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val names = listOf(Calendar.MONDAY to "L", Calendar.TUESDAY to "M",
            Calendar.WEDNESDAY to "X", Calendar.THURSDAY to "J", Calendar.FRIDAY to "V",
            Calendar.SATURDAY to "S", Calendar.SUNDAY to "D")
        for ((day, label) in names) {
            val box = CheckBox(this)
            box.text = label
            box.isChecked = day in ad.days
            dayBoxes[day] = box
            row.addView(box, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        col.addView(row)

        // Like the time, the switch changes ad directly and is persisted only by save().
        val swEnabled = Ui.switch_(col, "Anuncio activo", ad.enabled) { ad.enabled = it }
        swEnabled.textSize = 16f

        Ui.space(col)
        Ui.button(col, "Guardar") {
            save(); Toast.makeText(this, "Guardado y programado", Toast.LENGTH_SHORT).show(); finish()
        }
        Ui.button(col, "Guardar y publicar ahora", "green") {
            // Saving first means publishNow receives the current form values. If it returns false
            // the screen stays open, but the ad is already saved and scheduled.
            save()
            val ok = AdScheduler.publishNow(this, ad)
            Toast.makeText(this, if (ok) "Publicando… no toques el móvil"
                else "Activa la accesibilidad y añade algún grupo", Toast.LENGTH_LONG).show()
            if (ok) finish()
        }
        if (id != null) {
            Ui.button(col, "Eliminar anuncio", "danger") {
                // The schedule is cancelled before the stored ad is removed, and both use the ad
                // loaded on this screen.
                androidx.appcompat.app.AlertDialog.Builder(this).setMessage("¿Eliminar este anuncio?")
                    .setPositiveButton("Eliminar") { _, _ ->
                        AdScheduler.cancel(this, ad); Store.deleteAd(this, ad.id); finish()
                    }
                    .setNegativeButton("Cancelar", null).show()
            }
        }
    }

    /**
     * Locale.US keeps ASCII digits; for example hour 7, minute 5 shows "Hora: 07:05".
     */
    private fun showTime() { timeBtn.text = String.format(java.util.Locale.US, "Hora: %02d:%02d", ad.hour, ad.minute) }

    private fun showPreview() {
        val f = File(ad.image)
        // An empty path or a file that no longer exists hides the preview instead of leaving a
        // stale image.
        if (ad.image.isNotEmpty() && f.exists()) {
            preview.setImageBitmap(BitmapFactory.decodeFile(f.absolutePath))
            preview.visibility = View.VISIBLE
        } else preview.visibility = View.GONE
    }

    private fun importImage(uri: Uri) {
        try {
            val dir = File(filesDir, "ads").apply { if (!exists()) mkdirs() }
            // The timestamp gives each import a new file name, so the old image is never
            // overwritten. An earlier unsaved import is only deleted after the copy succeeds. A
            // failing copy throws first and keeps it. The stored ad's image waits for save().
            val f = File(dir, "${ad.id}_${System.currentTimeMillis()}.jpg")
            contentResolver.openInputStream(uri)?.use { ins -> FileOutputStream(f).use { ins.copyTo(it) } }
            if (ad.image.isNotEmpty() && ad.image != savedImage) File(ad.image).delete()
            ad.image = f.absolutePath; ad.img = ""
            showPreview()
        } catch (_: Exception) {
            Toast.makeText(this, "No se pudo cargar la imagen", Toast.LENGTH_LONG).show()
        }
    }

    private fun save() {
        ad.title = title.text.toString().trim()
        ad.desc = desc.text.toString().trim()
        // For example, the input " Familia \n\n Trabajo " becomes ["Familia", "Trabajo"]. A blank
        // field gives an empty list.
        ad.groups = groups.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
        // With no boxes checked this is an empty set, which the form label presents as every day.
        ad.days = dayBoxes.filter { it.value.isChecked }.keys.toSet()
        ad.pkg = if (business.isChecked) "com.whatsapp.w4b" else "com.whatsapp"
        Store.saveAd(this, ad)
        // The old file is deleted only after the new ad is stored, and only when the path changed.
        // Re-saving with the same image therefore keeps it.
        if (savedImage.isNotEmpty() && savedImage != ad.image) File(savedImage).delete()
        savedImage = ad.image
        // Scheduling runs last so it sees the ad exactly as stored.
        AdScheduler.schedule(this, ad)
    }
}
