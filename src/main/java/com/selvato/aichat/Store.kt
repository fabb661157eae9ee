/*
 * Keeps the app's data on the device from one singleton object. Plain settings go in a private
 * SharedPreferences file, while JSON text files under the app's files directory hold a rolling
 * message log, per-conversation history, a lead list and an ad library. The file-backed calls lock
 * one shared monitor and rewrite the whole file on every change. Most paths catch exceptions and
 * fall back to empty results, so a missing or corrupt file reads as empty. Campaign ads, publish
 * groups and the daily counter live in preferences instead.
 */
package com.selvato.aichat

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Simple persistence: prefs + JSON files + message log + conversation history. */
object Store {
    const val DEFAULT_MODEL = "gpt-4o-mini"
    /**
     * Guards every read-modify-write of the JSON files; because the monitor is reentrant,
     * upsertLead and saveAd can call leads and ads while already holding it.
     */
    private val lock = Any()

    // ---- prefs ----
    fun prefs(c: Context): SharedPreferences = c.applicationContext.getSharedPreferences("aichat", Context.MODE_PRIVATE)
    fun str(c: Context, key: String, def: String = "") = prefs(c).getString(key, def) ?: def
    fun bool(c: Context, key: String, def: Boolean) = prefs(c).getBoolean(key, def)
    fun int(c: Context, key: String, def: Int) = prefs(c).getInt(key, def)
    fun put(c: Context, key: String, v: String) = prefs(c).edit().putString(key, v).apply()
    fun put(c: Context, key: String, v: Boolean) = prefs(c).edit().putBoolean(key, v).apply()
    fun put(c: Context, key: String, v: Int) = prefs(c).edit().putInt(key, v).apply()
    fun long(c: Context, key: String, def: Long) = prefs(c).getLong(key, def)
    fun putLong(c: Context, key: String, v: Long) = prefs(c).edit().putLong(key, v).apply()

    // ---- files ----
    private fun file(c: Context, name: String) = File(c.applicationContext.filesDir, name)
    /**
     * A missing file and a read failure both give the empty string, which every caller treats as
     * no data.
     */
    private fun read(f: File): String = try { if (f.exists()) f.readText() else "" } catch (_: Exception) { "" }

    // ---- message log (last ~400 lines) ----
    fun log(c: Context, msg: String) = synchronized(lock) {
        try {
            val f = file(c, "log.txt")
            // The whole log is read and rewritten on each call rather than appended.
            val lines = if (f.exists()) f.readLines().toMutableList() else mutableListOf()
            val ts = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date())
            // Newlines are flattened so each message stays one line, which the 400-line cap and
            // the line-based views depend on.
            lines.add("$ts  ${msg.replace("\n", " ")}")
            // A file already at 400 lines grows to 401 here, and takeLast drops the oldest line.
            f.writeText(lines.takeLast(400).joinToString("\n"))
        } catch (_: Exception) {}
    }
    /**
     * Returns the log with the newest line first.
     */
    fun logText(c: Context): String = synchronized(lock) { read(file(c, "log.txt")).lines().reversed().joinToString("\n") }
    fun clearLog(c: Context) { synchronized(lock) { file(c, "log.txt").delete() } }

    // ---- per-conversation history (keyed) ----
    private fun convFile(c: Context, key: String): File {
        val dir = file(c, "conv"); if (!dir.exists()) dir.mkdirs()
        // Negative hash codes come out as eight hex digits, so a hash of -1 gives ffffffff.json.
        return File(dir, Integer.toHexString(key.hashCode()) + ".json")
    }
    fun history(c: Context, key: String): JSONArray = synchronized(lock) {
        try { val t = read(convFile(c, key)); if (t.isEmpty()) JSONArray() else JSONArray(t) } catch (_: Exception) { JSONArray() }
    }
    fun saveHistory(c: Context, key: String, h: JSONArray, keep: Int = 20) = synchronized(lock) {
        try {
            val trimmed = JSONArray()
            // For 25 entries and keep 20, start is 5 and entries 5 to 24 are kept; if keep covers
            // the whole array, start is 0.
            val start = maxOf(0, h.length() - keep)
            for (i in start until h.length()) trimmed.put(h.get(i))
            convFile(c, key).writeText(trimmed.toString())
            // keep dir bounded: prune oldest if too many
            val dir = file(c, "conv")
            val files = dir.listFiles()
            // Past 600 files, the oldest by modification time are removed down to 500, so 601
            // files lose 101; the file just written is among the newest.
            if (files != null && files.size > 600) files.sortedBy { it.lastModified() }.take(files.size - 500).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    // ---- leads (basic CRM) ----
    fun leads(c: Context): JSONArray = synchronized(lock) {
        try { val t = read(file(c, "leads.json")); if (t.isEmpty()) JSONArray() else JSONArray(t) } catch (_: Exception) { JSONArray() }
    }
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val PHONE = Regex("\\+?\\d[\\d\\s.-]{7,14}\\d")
    fun upsertLead(c: Context, key: String, name: String, channel: String, message: String) = synchronized(lock) {
        try {
            val arr = leads(c)
            var obj: JSONObject? = null
            // Leads are matched by key, and the first match wins.
            for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("key") == key) { obj = arr.getJSONObject(i); break }
            // A new lead starts with empty phone and email and is appended; an existing lead keeps
            // its stored name and channel.
            val o = obj ?: JSONObject().put("key", key).put("name", name).put("channel", channel).put("phone", "").put("email", "").also { arr.put(it) }
            // Any email found in the message replaces the stored one.
            EMAIL.find(message)?.value?.let { o.put("email", it) }
            // phone: only accept a real number (>= 9 digits)
            val p1 = PHONE.findAll(message).map { it.value }.firstOrNull { m -> m.count { it.isDigit() } >= 9 }
                ?: PHONE.matchEntire(name.trim())?.value
            // The regex allows spaces, dots and dashes inside the match, so a nine-character match
            // may hold few digits; at least 9 real digits are required. A number in the message
            // wins over one in the name; a shorter match there, such as a date, does not.
            val digits = p1?.count { it.isDigit() } ?: 0
            if (p1 != null && digits >= 9) o.put("phone", p1.trim())
            // Stores at most 300 characters of the latest message, bumps the message count n from
            // 0 and stamps the time.
            o.put("last", message.take(300)).put("n", o.optInt("n", 0) + 1).put("ts", System.currentTimeMillis())
            file(c, "leads.json").writeText(arr.toString())
        } catch (_: Exception) {}
    }
    fun lead(c: Context, key: String): JSONObject? = synchronized(lock) {
        val arr = leads(c)
        // Entries that are not JSON objects are skipped.
        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; if (o.optString("key") == key) return o }
        null
    }
    fun updateLead(c: Context, key: String, fields: JSONObject): Unit = synchronized(lock) {
        try {
            val arr = leads(c)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("key") == key) {
                    // Values are read as trimmed strings, and blank ones are skipped, so this can
                    // set or overwrite a field but never clear it; an unknown key writes nothing.
                    for (k in fields.keys()) { val v = fields.optString(k).trim(); if (v.isNotEmpty()) o.put(k, v) }
                    file(c, "leads.json").writeText(arr.toString()); return
                }
            }
        } catch (_: Exception) {}
    }
    fun clearLeads(c: Context) { synchronized(lock) { file(c, "leads.json").delete() } }

    // ---- ad library ----
    fun ads(c: Context): MutableList<Ad> = synchronized(lock) {
        val out = mutableListOf<Ad>()
        try {
            val t = read(file(c, "ads.json"))
            if (t.isNotEmpty()) { val a = JSONArray(t); for (i in 0 until a.length()) out.add(Ad.fromJson(a.getJSONObject(i))) }
        } catch (_: Exception) {}
        out
    }
    /**
     * The campaign lookup only answers ids that start with camp_.
     */
    fun ad(c: Context, id: String): Ad? = ads(c).firstOrNull { it.id == id } ?: campaignAd(c, id)
    fun saveAd(c: Context, ad: Ad) = synchronized(lock) {
        val list = ads(c); val i = list.indexOfFirst { it.id == ad.id }
        if (i >= 0) list[i] = ad else list.add(ad)
        writeAds(c, list)
    }
    fun deleteAd(c: Context, id: String) = synchronized(lock) {
        val list = ads(c)
        // The stored image file is deleted along with the entry.
        list.firstOrNull { it.id == id }?.image?.let { if (it.isNotEmpty()) File(it).delete() }
        val kept = list.filter { it.id != id }
        writeAds(c, kept)
    }

    /**
     * Overwrites the whole library with the given list.
     */
    fun replaceAds(c: Context, list: List<Ad>) = synchronized(lock) { writeAds(c, list) }

    /**
     * Returns the last given number of log lines, newest first.
     */
    fun logTail(c: Context, lines: Int): String = synchronized(lock) { read(file(c, "log.txt")).lines().takeLast(lines).reversed().joinToString("\n") }

    private fun writeAds(c: Context, list: List<Ad>) {
        val arr = JSONArray(); for (a in list) arr.put(a.toJson())
        file(c, "ads.json").writeText(arr.toString())
    }

    // ---- campaign ads: stored under a prefs key (per-ad json map) ----
    fun saveCampaignAd(c: Context, ad: Ad) { put(c, "campAd_" + ad.id, ad.toJson().toString()) }
    private fun campaignAd(c: Context, id: String): Ad? = if (!id.startsWith("camp_")) null else try {
        val t = str(c, "campAd_" + id); if (t.isEmpty()) null else Ad.fromJson(JSONObject(t))
    } catch (_: Exception) { null }

    // ---- saved publish groups per app ----
    fun groups(c: Context, pkg: String): List<String> {
        // Runs without the lock and reads only preferences.
        val out = mutableListOf<String>(); try { val t = str(c, "groups_$pkg")
            if (t.isNotEmpty()) { val a = JSONArray(t); for (i in 0 until a.length()) out.add(a.getString(i)) } } catch (_: Exception) {}
        return out
    }
    fun addGroup(c: Context, pkg: String, name: String): Unit = synchronized(lock) {
        // Names are trimmed; blank names, duplicates and additions beyond 300 entries are ignored.
        val n = name.trim(); if (n.isEmpty()) return; val cur = groups(c, pkg)
        if (n !in cur && cur.size < 300) put(c, "groups_$pkg", JSONArray(cur + n).toString())
    }

    // ---- daily publish counter ----
    private fun todayKey() = "pub_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    fun publishedToday(c: Context) = int(c, todayKey(), 0)
    fun addPublished(c: Context) = put(c, todayKey(), publishedToday(c) + 1)
}
