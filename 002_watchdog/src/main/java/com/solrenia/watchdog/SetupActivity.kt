package com.solrenia.watchdog

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

/**
 * SetupActivity.kt — Pantalla única del watchdog.
 *
 * Al abrirse:
 *   1. Arma la primera alarma (AlarmScheduler).
 *   2. Intenta lanzar SolreNia Player por si ya viene instalado y cerrado.
 *   3. Se cierra sola (finish()) después de ~2 segundos.
 *
 * No necesita ninguna pantalla funcional: el ÚNICO objetivo es correr esta
 * lógica y luego desaparecer.
 */
class SetupActivity : Activity() {

    /**
     * Runs again on each recreation, such as rotation. The alarm is then replaced rather than
     * duplicated, and another launch attempt follows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Arranca el ciclo de vigilancia sin esperar ni un tick más.
        scheduleNextRelaunchCheck(applicationContext)

        // 2. Enciende el player si ya estaba instalado pero cerrado.
        tryRelaunchPlayer(applicationContext)

        // Mensaje mínimo de confirmación.
        val label = TextView(this).apply {
            // The "10 min" here must be kept in step with INTERVAL_MS.
            text = "SolreNia Watchdog activo\n\n" +
                "Vigila cada 10 min que SolreNia Player esté abierto\n" +
                "y lo reabre si el sistema lo cerró solo\n" +
                "(ej. al actualizarse Android System WebView)."
            textSize = 18f
            // These values are raw pixels, not dp, so the spacing changes with screen density.
            setPadding(48, 96, 48, 48)
            setTextColor(Color.parseColor("#0F172A"))
        }
        setContentView(label)

        // 3. Se cierra sola: el watchdog no tiene más trabajo que hacer desde
        // aquí (la alarma quedó registrada en Android).
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 2000L)
    }
}
