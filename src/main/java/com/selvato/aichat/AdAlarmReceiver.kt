package com.selvato.aichat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Se dispara a la hora del anuncio: lo publica si está activo y lo vuelve a programar. */
class AdAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // A missing extra or a deleted ad ends the alarm chain for good.
        val id = intent.getStringExtra("ad") ?: return
        val ad = Store.ad(c, id) ?: return
        if (ad.enabled) AdScheduler.publishNow(c, ad)
        // This runs even when the ad is disabled, so the chain continues and the flag is re-read
        // from Store at each firing.
        AdScheduler.schedule(c, ad)
    }
}
