@file:JvmName("AppUpdaterKt")

package com.solrenia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.pm.PackageInfoCompat
import kotlin.Pair

private const val TAG = "AppUpdater"

private const val ACTION_RESULT = "com.solrenia.player.UPDATE_RESULT"

fun installedAppVersion(context: Context): Pair<Long, String> = try {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    PackageInfoCompat.getLongVersionCode(info) to (info.versionName ?: "")
} catch (_: Exception) {
    0L to ""
}

/** Takes PackageInstaller's answer to the session that [AppUpdater.install] commits. */
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RESULT) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android wants the user to confirm: open its confirmation screen.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            RemoteLogBuffer.add(TAG, "resultado $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
        }
    }
}
