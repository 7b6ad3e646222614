package com.solrenia.watchdog

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * AlarmScheduler.kt — agenda una alarma cada ~10 min que despierta el
 * watchdog (RelaunchReceiver) para verificar si SolreNia Player sigue vivo.
 */

const val INTERVAL_MS = 10L * 60L * 1000L

/**
 * Arms a single one-shot alarm. A further check happens only if this is called again.
 */
fun scheduleNextRelaunchCheck(context: Context) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Same request code and explicit intent give the same PendingIntent, so a new call replaces
    // the pending alarm instead of adding a second one.
    val pending = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, RelaunchReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Permitida dentro de Doze (modo ahorro profundo del sistema).
    alarmManager.setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + INTERVAL_MS,
        pending
    )
}
