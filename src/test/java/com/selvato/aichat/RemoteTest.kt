/*
 * Calls Remote's config, ad, image-download and upload functions directly against a local
 * HttpServer on a free port. The @Before step adds an /img/ handler that answers each file name
 * with its own bytes and stores that address as imgBase, so downloads go to this server. The
 * fetched and posted lists record what the server received; they are synchronized because the
 * server's threads add to them while the test thread reads them. Alarm checks read the
 * AlarmManager shadow for the "ad" extra of each scheduled intent.
 */
package com.selvato.aichat

import android.app.AlarmManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 10: what License.sync applies from the remote panel, tested directly, behind the licence check. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fetched = Collections.synchronizedList(mutableListOf<String>())
    private val posted = Collections.synchronizedList(mutableListOf<JSONObject>())
    /**
     * Port 0 lets the system pick a free port, read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The panel's image folder: answers each name with its own bytes. */
    @Before
    fun imageBase() {
        server.createContext("/img/") { ex ->
            fetched += ex.requestURI.path
            // The body is "JPEG " plus the requested name, so a saved file shows which name was
            // fetched: a3_new.jpg gives "JPEG a3_new.jpg".
            val b = "JPEG ${ex.requestURI.path.substringAfterLast('/')}".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        server.start()
        Store.put(app, "imgBase", "http://127.0.0.1:${server.address.port}/img/")
    }

    /**
     * Ad ids that have an alarm scheduled, as a set, so the order of the alarms does not matter.
     */
    private fun alarmIds() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.getStringExtra("ad") }.toSet()

    @Test
    fun applyConfigWritesOnlyWhatItGets() {
        // Keys the incoming config leaves out must keep these values.
        Store.put(app, "bizName", "ABC Abogados"); Store.put(app, "delaySec", 7)
        Remote.applyConfig(app, JSONObject().put("instructions", "Sé breve").put("enabled", true)
            .put("channel_tiktok", false).put("agents", "no es una lista"))
        // bizName is untouched, instructions is written, and an agents value that is not an array
        // is stored as an empty list.
        assertEquals(listOf("ABC Abogados", "Sé breve", "[]"), listOf("bizName", "instructions", "agents").map { Store.str(app, it) })
        assertEquals(7, Store.int(app, "delaySec", 4))
        assertTrue(Store.bool(app, "enabled", false))
        assertFalse(Store.bool(app, "channel_tiktok", true))
        // channel_whatsapp was never set, yet the snapshot reports it as true.
        assertTrue(Remote.configSnapshot(app).getBoolean("channel_whatsapp"))

        val agents = JSONArray().put(JSONObject().put("name", "Lucía").put("channels", JSONArray().put("instagram")))
        // A real agents array is stored and read back as the same JSON text.
        Remote.applyConfig(app, JSONObject().put("agents", agents))
        assertEquals(agents.toString(), Store.str(app, "agents"))
        assertEquals(agents.toString(), Remote.configSnapshot(app).getJSONArray("agents").toString())
    }

    @Test
    fun applyAdsSkipsCampaignsReusesImagesDownloadsNewOnesAndCancelsRemoved() {
        // a1 already has a local image file for img a1_old.jpg; a1 arrives again with that same
        // img, so no download is expected for it.
        val local = File(app.filesDir, "kept.jpg").apply { writeText("local") }
        val kept = Ad(id = "a1", img = "a1_old.jpg", image = local.path)
        val gone = Ad(id = "a2")
        // Both ads are saved and scheduled, so applying a list without a2 has to cancel a2's
        // alarm.
        for (ad in listOf(kept, gone)) { Store.saveAd(app, ad); AdScheduler.schedule(app, ad) }

        // The incoming list holds a1 with a new title, a new a3 and camp_1, which the expected
        // result leaves out.
        Remote.applyAds(app, JSONArray().put(kept.toJson().put("title", "Nuevo título"))
            .put(Ad(id = "a3", img = "a3_new.jpg").toJson()).put(Ad(id = "camp_1").toJson()))
        val ads = Store.ads(app)
        assertEquals(listOf("a1", "a3"), ads.map { it.id })
        assertEquals("Nuevo título", ads[0].title)
        assertEquals(local.path, ads[0].image)
        assertEquals("JPEG a3_new.jpg", File(ads[1].image).readText())
        // Only the new ad's image is requested; a1 keeps its local path.
        assertEquals(listOf("/img/a3_new.jpg"), fetched)
        // a2's alarm is gone while a1 and a3 stay scheduled.
        assertEquals(setOf("a1", "a3"), alarmIds())
    }

    @Test
    fun fixMissingImagesDownloadsOnlyValidNames() {
        Store.saveAd(app, Ad(id = "a4", img = "a4_x.jpg"))
        // A name with a path part is expected to be skipped, leaving the image empty and making no
        // request.
        Store.saveAd(app, Ad(id = "a5", img = "../a5.jpg"))
        Remote.fixMissingImages(app)
        assertEquals("JPEG a4_x.jpg", File(Store.ad(app, "a4")!!.image).readText())
        assertEquals("", Store.ad(app, "a5")!!.image)
        assertEquals(listOf("/img/a4_x.jpg"), fetched)
    }

    @Test
    fun uploadSendsTheImageAndSavesNoNameWhenRefused() {
        // The upload endpoint on the same server records the JSON body and refuses with ok:false.
        server.createContext("/api/ad_image.php") { ex ->
            posted += JSONObject(ex.requestBody.bufferedReader().readText())
            val b = """{"ok":false,"error":"Llave no válida"}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        val jpeg = ByteArrayOutputStream().also {
            // A real 8×6 JPEG, so decoding what was sent proves the image went through intact.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val image = File(app.filesDir, "p.jpg").apply { writeBytes(jpeg) }
        Store.saveAd(app, Ad(id = "a6", image = image.path))
        standIns()
        val url = System.getProperty("aichat.license.url")
        // The stubs set the licence URL first; it is then pointed at this server's /api/ and
        // restored in finally, even if the upload throws.
        System.setProperty("aichat.license.url", "http://127.0.0.1:${server.address.port}/api/")
        try { Remote.uploadPendingImages(app) } finally { System.setProperty("aichat.license.url", url) }
        assertEquals(1, posted.size)
        val sent = Base64.decode(posted[0].getString("data"), Base64.DEFAULT)
        assertEquals(listOf(8, 6), BitmapFactory.decodeByteArray(sent, 0, sent.size).let { listOf(it.width, it.height) })
        // After the refusal the ad's img stays empty.
        assertEquals("", Store.ad(app, "a6")!!.img)
    }
}
