package com.solrenia.player

import java.io.File
import java.io.InputStream

/** Copia a disco lo que se lee de [source]; al cerrar, mueve el temporal al
 * archivo final si se escribió completo, o lo borra. */
internal class TeeInputStream(
  private val source: InputStream,
  private val tempFile: File,
  private val finalFile: File,
  private val doneMarker: File,
  private val expectedLength: Long?,
) : InputStream() {

  private val out = tempFile.outputStream()
  private var bytesWritten = 0L
  private var writeErrored = false

  override fun read(): Int {
    // The byte is returned even if copying failed, so the reader is never affected by disk errors.
    val b = source.read()
    if (b >= 0 && !writeErrored) {
      // Si falla la escritura (p. ej. disco lleno), se marca el tee como fallido, se deja de copiar y se sigue sirviendo.
      tryWrite {
        out.write(b)
        bytesWritten++
      }
    }
    return b
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val n = source.read(b, off, len)
    if (n > 0 && !writeErrored) {
      // Igual que en read().
      tryWrite {
        out.write(b, off, n)
        bytesWritten += n
      }
    }
    return n
  }

  private fun tryWrite(block: () -> Unit) {
    // After the first failure no further writes are attempted, so the temp file is never completed
    // and is deleted on close.
    if (writeErrored) return
    try {
      block()
    } catch (_: Exception) {
      writeErrored = true
    }
  }

  override fun close() {
    try { source.close() } catch (_: Exception) {}
    try { out.close() } catch (_: Exception) {}
    // Completion needs no write error and, when a length is known, an exact byte count. A reader
    // that closes early leaves a short copy, which is deleted.
    val complete = !writeErrored && (expectedLength == null || bytesWritten == expectedLength)
    if (complete) {
      tempFile.renameTo(finalFile)
      doneMarker.createNewFile()
    } else {
      tempFile.delete()
    }
  }
}
