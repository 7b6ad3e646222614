/*
 * Returns an intent that asks the system to install the watchdog APK bundled in assets, only when
 * that package lookup fails; the caller must start it.
 */
package com.solrenia.player

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

private const val TAG = "SolreNiaPlayer"
private const val WATCHDOG_PACKAGE = "com.solrenia.watchdog"

// Returns null when the watchdog is already installed or the bundled APK cannot be prepared.
fun prepareWatchdogInstallIntent(activity: Activity): Intent? {
    return try {
        // Any exception from this lookup, not only a missing package, leads to the install path.
        activity.packageManager.getPackageInfo(WATCHDOG_PACKAGE, 0)
        null
    } catch (_: Exception) {
        try {
            // Same name each call, so an earlier copy is overwritten.
            val apk = File(activity.cacheDir, "solrenia-watchdog.apk")
            activity.assets.open("solrenia-watchdog.apk").use { input ->
                FileOutputStream(apk).use { output -> input.copyTo(output) }
            }

            // The authority must match this app's declared provider, or this throws and null is
            // returned.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apk
            )

            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer needs this grant to read a file in this app's private cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo preparar la instalación del watchdog: ${e.message}")
            null
        }
    }
}
