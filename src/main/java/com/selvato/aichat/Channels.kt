/*
 * Keeps the fixed list of watched apps and maps an incoming package name back to its channel.
 * Several packages can share one channel, as Telegram does with three.
 */
package com.selvato.aichat

/** Canales (apps) que el bot vigila. Cada uno se enciende/apaga por separado. */
object Channels {
    val ALL = listOf(
        Channel("whatsapp", "WhatsApp", listOf("com.whatsapp")),
        Channel("whatsapp_business", "WhatsApp Business", listOf("com.whatsapp.w4b")),
        Channel("telegram", "Telegram",
            listOf("org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram")),
        Channel("instagram", "Instagram", listOf("com.instagram.android")),
        Channel("messenger", "Messenger", listOf("com.facebook.orca", "com.facebook.mlite")),
        Channel("tiktok", "TikTok", listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")),
        Channel("wallapop", "Wallapop", listOf("com.wallapop")),
        Channel("milanuncios", "Milanuncios", listOf("com.milanuncios")),
    )

    /**
     * Scans the list in order and returns null for any package not listed. If a package appeared
     * under two channels, the first one wins.
     */
    fun forPackage(pkg: String): Channel? = ALL.firstOrNull { pkg in it.packages }
}
