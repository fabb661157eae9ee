package com.selvato.aichat

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.DbBridgeStub
import stubs.LicenseServerStub
import stubs.OpenAiStub

/** Helpers that drive the screens as a person would: by what they read on them. */

fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.findText(text: String): TextView? = when (this) {
    is TextView -> takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}

/** Taps the text, or the first of its parents that takes taps (a tile, a card). */
fun View.tap(text: String) {
    var v: View? = findText(text) ?: error("no «$text» on screen: ${texts()}")
    while (v != null && !v.isClickable) v = v.parent as? View
    v!!.performClick()
}

/** The field under its label (Ui.input puts the label right before it). */
fun View.field(label: String): EditText {
    val l = findText(label) ?: error("no field «$label»")
    val p = l.parent as ViewGroup
    return p.getChildAt(p.indexOfChild(l) + 1) as EditText
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done], for work that a screen hands to a thread. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(20)
    }
}

private val bridge: String by lazy {
    System.setProperty("aichat.license.url", LicenseServerStub.start())
    System.setProperty("aichat.openai.url", OpenAiStub.start())
    DbBridgeStub.start(System.getProperty("stubs.tls"))
}

/** Starts the stand-ins of stubs/ once, points the app at them and returns the bridge's address. */
fun standIns(): String = bridge
