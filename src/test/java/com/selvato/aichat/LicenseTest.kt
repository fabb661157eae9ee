/*
 * Checks the activation screen against the licence server stub and checks that the notification
 * listener does nothing while the licence is refused. standIns starts the stubs once and sets the
 * aichat.license.url property, which one test swaps for an unreachable address and then restores.
 * Activation runs off the main thread, so each step uses waitFor to pump the main looper until the
 * expected toast or status text shows.
 */
package com.selvato.aichat

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.LicenseServerStub

/** Job 7, the licence, and what it keeps shut in job 8: no access, no answer. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Label placed just before the key field; field() returns the EditText that follows it.
     */
    private val keyLabel = "Llave (AIC-XXXX-XXXX-XXXX-XXXX)"

    @Test
    fun activationShowsTheServersRefusalAndKeepsTheKey() {
        // Called first because the lazy start of the stubs is what sets the licence URL read on
        // the next line.
        standIns()
        val server = System.getProperty("aichat.license.url")
        val screen = Robolectric.buildActivity(ActivationActivity::class.java).setup().get().window.decorView
        assertTrue("Sin llave: pega la llave de tu cuenta para activar el bot." in screen.texts())
        screen.tap("Activar")
        // An empty key only raises a toast and never reaches the server.
        waitFor { ShadowToast.getTextOfLatestToast() == "Escribe tu llave" }

        // Port 1 on loopback refuses the connection, giving the no-connection toast while the
        // status stays "Sin acceso.".
        System.setProperty("aichat.license.url", "http://127.0.0.1:1/")
        screen.field(keyLabel).setText("AIC-1111-2222-3333-4444")
        screen.tap("Activar")
        waitFor { ShadowToast.getTextOfLatestToast() == "Sin conexión con el servidor de licencias" }
        assertTrue("Sin acceso." in screen.texts())

        // With the stub address back, both a check and a new activation show the server's refusal
        // text, log it and leave no access.
        System.setProperty("aichat.license.url", server)
        screen.tap("Comprobar ahora")
        waitFor { "Sin acceso: ${LicenseServerStub.REFUSAL}" in screen.texts() }
        screen.tap("Activar")
        waitFor { ShadowToast.getTextOfLatestToast() == LicenseServerStub.REFUSAL }
        assertFalse(License.hasAccess(app))
        assertTrue(Store.logText(app).contains("Licencia: sin acceso (${LicenseServerStub.REFUSAL})"))

        // A fresh screen shows the key typed earlier, so the key is kept even though the server
        // refused it.
        val again = Robolectric.buildActivity(ActivationActivity::class.java).setup().get().window.decorView
        assertEquals("AIC-1111-2222-3333-4444", again.field(keyLabel).text.toString())
    }

    @Test
    fun listenerAnswersNothingWithoutLicence() {
        standIns()
        // Switches on everything else the bot needs, so the refused licence is the only thing left
        // that can stop a reply.
        Store.put(app, "enabled", true); Store.put(app, "consent", true); Store.put(app, "apiKey", "sk-test")
        assertEquals(LicenseServerStub.REFUSAL, License.activate(app, "AIC-1111-2222-3333-4444"))
        // FLAG_MUTABLE is needed because a RemoteInput reply intent must let the system fill in
        // the text.
        val reply = PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        // A message notification with a reply action and remote input, the shape the listener
        // would answer.
        val n = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Ana").setContentText("Hola, ¿cuánto cuesta?").setCategory(Notification.CATEGORY_MESSAGE)
            .addAction(Notification.Action.Builder(null, "Responder", reply)
                .addRemoteInput(RemoteInput.Builder("text").build()).build()).build()
        val listener = Robolectric.setupService(BotNotificationListener::class.java)
        listener.onNotificationPosted(StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis()))
        // Gives any background work 300 ms and then runs the looper; after that no lead may be
        // saved and no reply broadcast sent.
        Thread.sleep(300); idle()
        assertEquals(0, Store.leads(app).length())
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "reply" })
    }
}
