package com.solrenia.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Buffer en memoria de las últimas líneas de log, con marca de hora.
 */
object RemoteLogBuffer {

  private const val MAX_LINES = 400
  private val lines = ArrayDeque<String>()
  private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

  /**
   * Synchronized because neither ArrayDeque nor SimpleDateFormat is thread-safe, and callers may
   * log from any thread.
   */
  @Synchronized
  fun add(tag: String, message: String) {
    lines.addLast("[${fmt.format(Date())}] $tag: $message")
    // Keeps only the newest 400 lines by dropping the oldest first.
    while (lines.size > MAX_LINES) lines.removeFirst()
  }

  @Synchronized
  fun dump(): String = lines.joinToString("\n")
}
