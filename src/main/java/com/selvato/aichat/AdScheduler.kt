package com.selvato.aichat

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/** Programa cada anuncio a su hora (AlarmManager → AdAlarmReceiver) y lo publica por accesibilidad. */
object AdScheduler {

    /**
     * Próxima hora:minuto del anuncio estrictamente posterior a [now], en uno de sus días
     * (números de día de Calendar; sin días = todos los días).
     */
    fun nextTime(ad: Ad, now: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, ad.hour); set(Calendar.MINUTE, ad.minute)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        repeat(8) {
            if (cal.timeInMillis > now && (ad.days.isEmpty() || cal.get(Calendar.DAY_OF_WEEK) in ad.days)) return cal.timeInMillis
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /** Una alarma por anuncio (la nueva sustituye a la anterior), esté activo o no. */
    fun schedule(c: Context, ad: Ad) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val at = nextTime(ad, System.currentTimeMillis())
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c, ad))
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c, ad))
        }
    }

    fun cancel(c: Context, ad: Ad) {
        (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarm(c, ad))
    }

    fun scheduleAll(c: Context) = Store.ads(c).forEach { schedule(c, it) }

    /** false si la accesibilidad no está activa o el anuncio no tiene grupos. */
    fun publishNow(c: Context, ad: Ad): Boolean =
        ad.groups.isNotEmpty() && BotAccessibilityService.enqueue(BotAccessibilityService.Task.Publish(ad))

    private fun alarm(c: Context, ad: Ad): PendingIntent = PendingIntent.getBroadcast(c, ad.id.hashCode(),
        Intent(c, AdAlarmReceiver::class.java).putExtra("ad", ad.id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
