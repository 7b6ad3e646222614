package com.solrenia.player

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

private const val TAG = "MediaCacheServer"

/** Mini-servidor HTTP local que sirve los archivos cacheados. */
class MediaCacheServer(private val cacheDir: File, port: Int) : NanoHTTPD(port) {
  override fun serve(session: IHTTPSession): Response {
    // Trimming '/' turns "/abc" into the file name "abc". The ?mime query is not part of uri.
    val file = File(cacheDir, session.uri.trim('/'))
    Log.d(TAG, "serve uri=${session.uri} range=${session.headers["range"]} exists=${file.isFile}")
    // Solo se sirven archivos que estén dentro de cacheDir.
    if (!file.isFile || !file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
      return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No cacheado")
    }
    val mime = session.parameters["mime"]?.firstOrNull() ?: "application/octet-stream"
    val length = file.length()
    val rangeHeader = session.headers["range"]
    return if (rangeHeader == null) {
      newFixedLengthResponse(Response.Status.OK, mime, file.inputStream(), length).apply {
        addHeader("Accept-Ranges", "bytes")
      }
    } else {
      // Range "bytes=inicio-fin", con fin opcional; si no se puede
      // interpretar, se sirve el archivo entero.
      try {
        val range = rangeHeader.substringAfter("bytes=")
        val start = range.substringBefore("-").toLong()
        // An open range like "bytes=100-" runs to the last byte, as does an end past it. With length
        // 1000, "bytes=100-199" sends 100 bytes with Content-Range "bytes 100-199/1000". A start
        // past the last byte is answered 416.
        val end = minOf(range.substringAfter("-").toLongOrNull() ?: (length - 1), length - 1)
        if (start >= length) return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "").apply { addHeader("Content-Range", "bytes */$length") }
        newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, FileInputStream(file).apply { skip(start) }, end - start + 1).apply {
          addHeader("Accept-Ranges", "bytes")
          addHeader("Content-Range", "bytes $start-$end/$length")
        }
      } catch (e: Exception) {
        Log.w(TAG, "Range inválido '${rangeHeader}': ${e.message}")
        newFixedLengthResponse(Response.Status.OK, mime, file.inputStream(), length).apply {
          addHeader("Accept-Ranges", "bytes")
        }
      }
    }
  }
}
