package com.solrenia.player

private const val TAG = "RemoteControlServer"

/**
 * Poll interval in milliseconds, here 7 seconds.
 */
private const val POLL_INTERVAL_MS = 7_000L
