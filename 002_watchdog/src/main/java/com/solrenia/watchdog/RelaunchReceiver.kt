package com.solrenia.watchdog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * RelaunchReceiver.kt — lanza explícitamente la MainActivity del player
 * (com.solrenia.player).
 *
 * Si el player ya está abierto, Android solo trae su tarea al frente.
 *
 * Nunca lanza excepción si el player no está instalado.
 */

private const val PLAYER_PACKAGE = "com.solrenia.player"
private const val PLAYER_ACTIVITY = "com.solrenia.player.MainActivity"
private const val TAG = "SolreNiaWatchdog"

fun tryRelaunchPlayer(context: Context) {
    // Any failure, such as the player not being installed, is only logged, so callers never get an
    // exception.
    try {
        val intent = Intent().apply {
            setClassName(PLAYER_PACKAGE, PLAYER_ACTIVITY)
            // Required because this is started from the application context, not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        Log.w(TAG, "No se pudo relanzar el player: ${e.message}")
    }
}

/** Woken by the alarm: relaunches the player and arms the next check. */
class RelaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        tryRelaunchPlayer(context)
        scheduleNextRelaunchCheck(context)
    }
}
