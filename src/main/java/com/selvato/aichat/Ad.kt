/*
 * Holds one scheduled ad as a mutable data class. It round-trips through org.json with toJson and
 * fromJson, which use the same keys and fall back to the same defaults as the constructor. caption
 * builds the text that gets posted.
 */
package com.selvato.aichat

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Un anuncio programado: texto + imagen opcional → grupos, a una hora y en ciertos días. */
data class Ad(
    var id: String = UUID.randomUUID().toString(),
    var title: String = "",
    var desc: String = "",
    var image: String = "",
    var groups: List<String> = emptyList(),
    var hour: Int = 10,
    var minute: Int = 0,
    var days: Set<Int> = emptySet(),
    var pkg: String = "com.whatsapp",
    var enabled: Boolean = true,
    var img: String = ""
) {
    /** Texto final a pegar en el grupo: título en negrita (*texto*) + descripción. */
    fun caption(): String {
        // Trimming decides which case applies, so a title of "  Hi " with a blank description
        // gives "*Hi*", and if both are empty the result is "".
        val t = title.trim(); val d = desc.trim()
        return when {
            t.isNotEmpty() && d.isNotEmpty() -> "*$t*\n\n$d"
            t.isNotEmpty() -> "*$t*"
            else -> d
        }
    }

    /**
     * The days set is written out as a list, because JSONArray takes a collection and a set has no
     * defined order.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("desc", desc).put("image", image)
        .put("groups", JSONArray(groups))
        .put("hour", hour).put("minute", minute)
        .put("days", JSONArray(days.toList()))
        .put("pkg", pkg).put("enabled", enabled).put("img", img)

    companion object {
        fun fromJson(o: JSONObject): Ad {
            val g = ArrayList<String>()
            // A missing array is read as empty, and duplicate day numbers collapse inside the
            // HashSet.
            val ga = o.optJSONArray("groups") ?: JSONArray()
            for (i in 0 until ga.length()) g.add(ga.getString(i))
            val d = HashSet<Int>()
            val da = o.optJSONArray("days") ?: JSONArray()
            for (i in 0 until da.length()) d.add(da.getInt(i))
            // The arguments are positional and must match the constructor order, and an object
            // with no "id" gets a new random id every time it is parsed.
            return Ad(
                o.optString("id", UUID.randomUUID().toString()),
                o.optString("title"), o.optString("desc"), o.optString("image"),
                g, o.optInt("hour", 10), o.optInt("minute", 0), d,
                o.optString("pkg", "com.whatsapp"), o.optBoolean("enabled", true),
                o.optString("img")
            )
        }
    }
}
