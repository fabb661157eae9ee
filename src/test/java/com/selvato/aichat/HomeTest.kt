/*
 * Drives the home, ads and log screens the way a person would, by finding the texts they show,
 * tapping them and reading back what Store holds or which activity a tap started. Each test opens
 * a real activity with open, and screen gives its window's decor view, which the texts, tap, field
 * and findText helpers walk. Settings are read through Store with a default that cannot pass the
 * check by itself. The notification-access test resets the listener setting at its end, so the
 * other tests start without access.
 */
package com.selvato.aichat

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 1, 5 (the list) and 11: the home screen, the ads list and the log screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Application context that the tests hand to Store, the same one the activities write to.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns; an intent taken from nextStartedActivity replays what a tap would have launched.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.screen() = window.decorView

    @Test
    fun homeShowsStatusLogAndOpensEveryScreen() {
        // Logged before home opens, so the log shown there already holds it; the check uses
        // endsWith, so any prefix the screen adds does not matter.
        Store.log(app, "WhatsApp · Ana ← Hola")
        val home = open(MainActivity::class.java)
        val texts = home.screen().texts()
        // Each label must be the whole text of some TextView, not a substring; the message on
        // failure lists everything on screen.
        for (t in listOf("●  Notificaciones", "●  Accesibilidad", "●  Licencia", "●  API key", "Apagado",
                "Dar acceso a las notificaciones", "Activar la accesibilidad")) assertTrue("$t in $texts", t in texts)
        assertTrue(texts.any { it.endsWith("WhatsApp · Ana ← Hola") })

        val screens = mapOf("Empresa" to ConfigActivity::class.java, "Canales" to ChannelsActivity::class.java,
            "Anuncios" to AdsActivity::class.java, "Fichas" to LeadsActivity::class.java,
            "Registro" to LogActivity::class.java, "Licencia" to ActivationActivity::class.java)
        // nextStartedActivity takes the intent off the shadow's queue, so each check sees only the
        // activity started by its own tap.
        for ((tile, cls) in screens) {
            home.screen().tap(tile)
            assertEquals(cls.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        // This button is checked by the settings action it fires, since it opens a system screen
        // and not one of the app's activities.
        home.screen().tap("Dar acceso a las notificaciones")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(home).nextStartedActivity.action)
    }

    @Test
    fun grantedNotificationAccessHidesItsButton() {
        // Writing this package's listener component into the secure setting is what makes access
        // count as granted; findText returning null means the button is not in the view tree.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${BotNotificationListener::class.java.name}")
        assertNull(open(MainActivity::class.java).screen().findText("Dar acceso a las notificaciones"))
        // NotificationManagerCompat keeps its last list while the setting is unset: clear it for the others.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        NotificationManagerCompat.getEnabledListenerPackages(app)
    }

    @Test
    fun powerAsksConsentOnceThenTurnsOnAndOff() {
        val home = open(MainActivity::class.java)
        // With no consent stored, the first tap on the power label opens a dialog; the negative
        // button must leave both flags unset, and idle() runs the work the click posts to the main
        // looper.
        home.screen().tap("Apagado")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(Store.bool(app, "enabled", false) || Store.bool(app, "consent", false))

        home.screen().tap("Apagado")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(Store.bool(app, "enabled", false) && Store.bool(app, "consent", false))
        // Once on, the label reads "Encendido"; a default of true means only a stored false
        // passes.
        home.screen().tap("Encendido")
        assertFalse(Store.bool(app, "enabled", true))

        // The dialog is remembered before the next tap, so the identity check below shows that no
        // new consent dialog appeared once consent was stored.
        val dialog = ShadowDialog.getLatestDialog()
        home.screen().tap("Apagado")
        assertTrue(Store.bool(app, "enabled", false))
        assertTrue("consent is asked once", dialog === ShadowDialog.getLatestDialog())
    }

    @Test
    fun adSavedFromTheListShowsAndReopensForEditing() {
        // Kept as a controller so pause and resume can be driven later, making the list reload
        // after the editor saves.
        val list = Robolectric.buildActivity(AdsActivity::class.java).setup()
        assertTrue("Todavía no hay anuncios." in list.get().screen().texts())
        list.get().screen().tap("Nuevo anuncio")
        val newAd = shadowOf(list.get()).nextStartedActivity
        // A new ad is started without an "id" extra, which tells the editor to create rather than
        // edit.
        assertFalse(newAd.hasExtra("id"))

        val edit = open(AdEditActivity::class.java, newAd)
        edit.screen().field("Título").setText("Promo 2x1")
        edit.screen().tap("Guardar")
        list.pause().resume()
        // Only the title was typed, so the row's time and state are the values a new ad starts
        // with.
        list.get().screen().tap("Promo 2x1 · 10:00 · activo")
        val again = open(AdEditActivity::class.java, shadowOf(list.get()).nextStartedActivity)
        assertEquals("Promo 2x1", again.screen().field("Título").text.toString())
        // The delete button is expected when the editor reopens an ad that already exists.
        assertTrue("Eliminar anuncio" in again.screen().texts())
    }

    @Test
    fun logScreenShowsNewestFirstAndClears() {
        Store.log(app, "primero"); Store.log(app, "segundo")
        val log = open(LogActivity::class.java)
        // The whole log is one text; within it, the later entry must come before the earlier one.
        val shown = log.screen().texts().first { "segundo" in it }
        assertTrue(shown.indexOf("segundo") < shown.indexOf("primero"))
        log.screen().tap("Borrar registro")
        assertTrue("El registro está vacío." in log.screen().texts())
        // Clearing must empty the stored log, not only the view.
        assertEquals("", Store.logText(app))
    }
}
