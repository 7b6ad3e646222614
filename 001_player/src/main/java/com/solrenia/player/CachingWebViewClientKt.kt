@file:JvmName("CachingWebViewClientKt")

package com.solrenia.player

private const val TAG = "CachingWebViewClient"

private const val TIMEOUT_MS = 6_000
