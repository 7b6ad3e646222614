@file:JvmName("AppUpdaterKt")

package com.solrenia.player

import android.content.Context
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
