package com.selvato.aichat

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 6 and 9: editing ads, their alarms, and the accessibility service's reply and publish tasks. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
    private var service: ServiceController<BotAccessibilityService>? = null

    /** The service as the system connects it. */
    private fun connect(): BotAccessibilityService {
        service = Robolectric.buildService(BotAccessibilityService::class.java).create()
        return service!!.get().also {
            BotAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }
    }

    @After
    fun disconnect() { service?.destroy() }

    private fun alarmFor(id: String) = alarms.singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra("ad") == id }

    @Test
    fun savingSchedulesTheNextTimeAndDeletingCancels() {
        val edit = Robolectric.buildActivity(AdEditActivity::class.java).setup().get()
        val screen = edit.window.decorView
        screen.field("Título").setText("Promo")
        screen.tap("J")
        val before = System.currentTimeMillis()
        screen.tap("Guardar")
        val ad = Store.ads(app).single()
        assertEquals(setOf(Calendar.THURSDAY), ad.days)
        val at = Calendar.getInstance().apply { timeInMillis = alarmFor(ad.id)!!.triggerAtTime }
        assertTrue(at.timeInMillis > before && at.timeInMillis - before <= 7 * 86_400_000L)
        assertEquals(listOf(Calendar.THURSDAY, 10, 0), listOf(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        val again = Robolectric.buildActivity(AdEditActivity::class.java, Intent().putExtra("id", ad.id)).setup().get()
        again.window.decorView.tap("Eliminar anuncio")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertNull(alarmFor(ad.id))
        assertTrue(Store.ads(app).isEmpty())
    }

    @Test
    fun aPickedImageReplacesTheStoredOneOnlyWhenSaved() {
        val old = imageAd().also { Store.saveAd(app, it) }
        fun pick(save: Boolean): String {
            val edit = Robolectric.buildActivity(AdEditActivity::class.java, Intent().putExtra("id", old.id)).setup()
            val screen = edit.get().window.decorView
            screen.tap("Elegir imagen")
            val picked = File(app.cacheDir, "new.jpg").apply { writeText("new") }
            shadowOf(edit.get()).receiveResult(shadowOf(edit.get()).nextStartedActivityForResult.intent,
                Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            if (save) screen.tap("Guardar")
            edit.pause().stop().destroy()
            return Store.ad(app, old.id)!!.image
        }
        assertEquals(old.image, pick(save = false))
        assertTrue(File(old.image).exists())
        val saved = pick(save = true)
        assertTrue(saved != old.image && File(saved).readText() == "new")
        assertFalse(File(old.image).exists())
    }

    @Test
    fun nextTimeCrossesMidnightAndTheWeekEnd() {
        fun at(day: Int, h: Int, m: Int) = Calendar.getInstance().apply {
            set(2026, Calendar.DECEMBER, day, h, m, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // 18/12/2026 is a Friday, 20/12 a Sunday.
        assertEquals(at(19, 0, 15), AdScheduler.nextTime(Ad(hour = 0, minute = 15), at(18, 23, 30)))
        assertEquals(at(21, 10, 0), AdScheduler.nextTime(Ad(days = setOf(Calendar.MONDAY)), at(20, 9, 0)))
        assertEquals(at(25, 10, 0), AdScheduler.nextTime(Ad(days = setOf(Calendar.FRIDAY)), at(18, 10, 0)))
        assertEquals(at(18, 10, 0), AdScheduler.nextTime(Ad(), at(18, 9, 59)))
    }

    @Test
    fun publishNowNeedsTheServiceAndGroups() {
        val screen = Robolectric.buildActivity(AdEditActivity::class.java).setup().get().window.decorView
        screen.field("Grupos donde publicar (uno por línea, nombre exacto del grupo)").setText("Vecinos")
        screen.tap("Guardar y publicar ahora")
        assertEquals("Activa la accesibilidad y añade algún grupo", ShadowToast.getTextOfLatestToast())

        val svc = connect()
        screen.tap("Guardar y publicar ahora"); idle()
        assertEquals("Publicando… no toques el móvil", ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_SEND, shadowOf(svc).nextStartedActivity.action)
    }

    @Test
    fun alarmPublishesAnActiveAdSkipsADisabledOneAndReschedulesBoth() {
        val svc = connect()
        for (enabled in listOf(true, false)) {
            val ad = Ad(title = "Oferta", groups = listOf("Vecinos"), enabled = enabled)
            Store.saveAd(app, ad); AdScheduler.schedule(app, ad)
            val fired = alarmFor(ad.id)!!
            (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(fired.operation!!)
            AdAlarmReceiver().onReceive(app, shadowOf(fired.operation).savedIntent); idle()
            assertEquals(enabled, shadowOf(svc).nextStartedActivity != null)
            assertTrue(alarmFor(ad.id) != null)
        }
    }

    private fun node(text: String? = null, desc: String? = null, editable: Boolean = false, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = "com.whatsapp"; this.text = text; contentDescription = desc; isEditable = editable
            isClickable = desc != null || kids.isNotEmpty()
            kids.forEach { shadowOf(this).addChild(it) }
        }

    private fun BotAccessibilityService.show(root: AccessibilityNodeInfo) {
        shadowOf(this).setRootInActiveWindow(root)
        onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    }

    private fun typed(n: AccessibilityNodeInfo) = shadowOf(n).performedActionsWithArgs.single().let {
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, it.first)
        it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
    }

    private fun clicked(n: AccessibilityNodeInfo) = shadowOf(n).performedActions == listOf(AccessibilityNodeInfo.ACTION_CLICK)

    @Test
    fun replyOpensTheChatTypesAndSends() {
        val svc = connect()
        val chat = PendingIntent.getActivity(app, 0, Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE)
        assertTrue(BotAccessibilityService.enqueue(BotAccessibilityService.Task.Reply("com.whatsapp", chat, "Sí, abrimos hoy")))
        idle()
        assertEquals("open.chat", shadowOf(app).nextStartedActivity.action)

        val field = node(editable = true)
        val send = node(desc = "Enviar")
        svc.show(node(null, null, false, node(text = "Ana"), field, send))
        assertEquals("Sí, abrimos hoy", typed(field))
        svc.show(node(null, null, false, field, send))
        assertTrue(clicked(send))
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).globalActionsPerformed)
    }

    /** One group through the share screen: search, pick by exact name, send. */
    private fun BotAccessibilityService.publishTo(group: String, ad: Ad) {
        val share = shadowOf(this).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, ad.pkg, ad.caption()), listOf(share.action, share.`package`, share.getStringExtra(Intent.EXTRA_TEXT)))
        assertEquals(Uri.parse("content://com.selvato.aichat.files/ads/promo.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM))
        val search = node(editable = true)
        show(node(null, null, false, search))
        assertEquals(group, typed(search))
        val other = node(null, null, false, node(text = "$group 2"))
        val row = node(null, null, false, node(text = group))
        show(node(null, null, false, search, other, row))
        assertTrue(clicked(row) && !clicked(other))
        val send = node(desc = "Send")
        show(node(null, null, false, send))
        assertTrue(clicked(send))
    }

    private fun imageAd(): Ad {
        // FileProvider keeps the first test's filesDir for good; each test here has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        return Ad(title = "Promo", desc = "Hoy 2x1", groups = listOf("Vecinos", "Clientes VIP"),
        image = File(app.filesDir, "ads").apply { mkdirs() }.resolve("promo.jpg").apply { writeText("jpg") }.path)
    }

    @Test
    fun publishSharesTheAdToEachGroupWithPauses() {
        Store.put(app, "minPause", 60); Store.put(app, "maxPause", 60)
        val svc = connect()
        val ad = imageAd()
        assertTrue(AdScheduler.publishNow(app, ad)); idle()
        svc.publishTo("Vecinos", ad)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(shadowOf(svc).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        svc.publishTo("Clientes VIP", ad)
        assertEquals(2, Store.publishedToday(app))
        assertTrue(Store.logText(app).contains("«Promo» publicado en «Clientes VIP»"))
    }

    @Test
    fun publishingStopsAtTheDailyCap() {
        Store.put(app, "dailyCap", 1)
        val svc = connect()
        val ad = imageAd()
        assertTrue(AdScheduler.publishNow(app, ad)); idle()
        svc.publishTo("Vecinos", ad)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertNull(shadowOf(svc).nextStartedActivity)
        assertEquals(1, Store.publishedToday(app))
        assertTrue(Store.logText(app).contains("tope diario de 1"))
        assertFalse(AdScheduler.publishNow(app, Ad()))
    }
}
