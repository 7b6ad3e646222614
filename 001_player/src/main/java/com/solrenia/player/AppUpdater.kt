package com.solrenia.player

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Auto-actualización del propio reproductor.
 *
 * Descarga el APK a la caché y lo instala con PackageInstaller. En Android 12+
 * pide que la instalación no requiera acción del usuario.
 */
object AppUpdater {

    fun downloadApk(context: Context, apkUrl: String): File? {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        val dest = File(dir, "solrenia-player.apk")
        val conn = URL(apkUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        try {
            if (conn.responseCode != 200) {
                RemoteLogBuffer.add(TAG, "descarga HTTP ${conn.responseCode}")
                return null
            }
            conn.inputStream.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            conn.disconnect()
        }
        if (dest.length() < 500_000) {
            RemoteLogBuffer.add(TAG, "archivo demasiado chico: ${dest.length()}")
            return null
        }
        return dest
    }

    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("solrenia-player.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val intent = Intent(context, UpdateResultReceiver::class.java)
                .setAction(ACTION_RESULT)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
            session.commit(pending.intentSender)
        }
        RemoteLogBuffer.add(TAG, "instalación enviada a Android (sesión $sessionId)")
    }

    private const val TAG = "AppUpdater"

    private const val ACTION_RESULT = "com.solrenia.player.UPDATE_RESULT"
}
