/*
 * Updates the app itself: downloadApk fetches an APK into cache/update/solrenia-player.apk,
 * install streams that file into a PackageInstaller session and commits it, and
 * UpdateResultReceiver gets the outcome later. The two AppUpdater calls run in that order, with
 * the File from downloadApk passed to install. ACTION_RESULT ties install's PendingIntent to the
 * receiver's action check.
 */
package com.solrenia.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "AppUpdater"

private const val ACTION_RESULT = "com.solrenia.player.UPDATE_RESULT"

/**
 * Returns this package's (versionCode, versionName); a null versionName becomes an empty string,
 * and any exception yields (0L, "").
 */
fun installedAppVersion(context: Context): Pair<Long, String> = try {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    PackageInfoCompat.getLongVersionCode(info) to (info.versionName ?: "")
} catch (_: Exception) {
    0L to ""
}

/**
 * Auto-actualización del propio reproductor.
 *
 * Descarga el APK a la caché y lo instala con PackageInstaller. En Android 12+
 * pide que la instalación no requiera acción del usuario.
 */
object AppUpdater {

    /**
     * Returns the file, or null when the server answers anything but 200 or the body is under
     * 500,000 bytes; connection and I/O exceptions reach the caller, and every call overwrites the
     * same file.
     */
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

    /**
     * Returns once the commit is handed to Android; the install result arrives later as a
     * broadcast to UpdateResultReceiver.
     */
    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // On Android 12+ the session asks to skip user confirmation; when the system still
            // requires it, the receiver gets STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("solrenia-player.apk", 0, apk.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed below.
                    session.fsync(output)
                }
            }
            val intent = Intent(context, UpdateResultReceiver::class.java)
                .setAction(ACTION_RESULT)
            // FLAG_MUTABLE on Android 12+ lets PackageInstaller add its status extras to this
            // intent, and the session id as request code keeps one PendingIntent per session.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
            session.commit(pending.intentSender)
        }
        RemoteLogBuffer.add(TAG, "instalación enviada a Android (sesión $sessionId)")
    }
}

/** Takes PackageInstaller's answer to the session that [AppUpdater.install] commits. */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RESULT) return
        // A missing status counts as STATUS_FAILURE; every other status, success included, is only
        // logged with the installer's message.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants the user to confirm: open its confirmation screen.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            // NEW_TASK is required because a receiver's context is not an Activity.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            RemoteLogBuffer.add(TAG, "resultado $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
