package com.solrenia.player

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "MediaCacheManager"

private const val PORT = 8778

private const val NanoHttpdTimeoutMs = 30_000

/**
 * Caché local de media del player.
 *
 * Descarga en segundo plano los archivos de los items y los sirve desde un
 * mini-servidor HTTP local (NanoHTTPD, puerto 8778), así el slot los consume
 * como cualquier URL normal.
 */
class MediaCacheManager(context: Context) {

  /**
   * If mkdirs fails, listFiles returns null later, so clearCache gives 0 and listCachedIds gives
   * an empty list.
   */
  private val cacheDir: File = File(context.cacheDir, "media_cache").apply { mkdirs() }
  private val downloading = ConcurrentHashMap.newKeySet<String>()

  private val server = MediaCacheServer(cacheDir, PORT)

  // Último playlist recibido; se usa como fallback offline.
  private val lastPlaylistFile: File = File(cacheDir, "last_playlist.json")

  /** Inicia el mini-servidor de caché local. Si falla, solo se registra el
   * error y se sigue sin caché. */
  fun start() {
    // Every load calls this: a second start would swap in an unbound socket, leaving the running
    // server out of stop()'s reach and holding the port.
    if (server.isAlive) return
    try {
      // Uses a 30-second socket read timeout. false runs the server on a non-daemon thread.
      server.start(NanoHttpdTimeoutMs, false)
    } catch (e: Exception) {
      Log.w(TAG, "No se pudo iniciar el servidor de caché: ${e.message}")
    }
  }

  fun stop() {
    try { server.stop() } catch (_: Exception) {}
  }

  /** Borra todo el caché local. Devuelve cuántos archivos se eliminaron. */
  fun clearCache(): Int {
    // Deletes everything in cacheDir, including last_playlist.json and the auxiliary files.
    // Returns 0 if the directory cannot be listed.
    val files = cacheDir.listFiles() ?: return 0
    var removed = 0
    for (f in files) {
      if (f.delete()) removed++
    }
    return removed
  }

  /** Lista los media_id actualmente cacheados en disco. */
  fun listCachedIds(): List<String> {
    val files = cacheDir.listFiles() ?: return emptyList()
    return files
      .filter { it.isFile && it != lastPlaylistFile && !it.name.endsWith(".part") && !it.name.endsWith(".source") && !it.name.endsWith(".mime") }
      .map { it.name }
  }

  /**
   * Decide la URL final que el slot va a cargar para un item del playlist.
   * Si ya hay caché válido, sirve la URL del servidor local; si no, devuelve
   * la URL remota tal cual y arranca la descarga.
   *
   * El tipo MIME se persiste junto al archivo cacheado (`.mime`) para que
   * el fallback offline sepa renderizar imágenes en un `<img>` y no
   * en un `<video>`.
   */
  @JavascriptInterface
  fun getLocalUrl(remoteUrl: String, mediaId: String, mimeType: String): String {
    // mediaId comes from JavaScript and is used as a file name, so an id such as "../x" could
    // point outside cacheDir. In that case the remote URL is returned and no file is read, deleted
    // or downloaded.
    if (!isInCacheDir(mediaId)) {
      Log.w(TAG, "media_id fuera del directorio de caché: $mediaId")
      return remoteUrl
    }
    val cached = File(cacheDir, mediaId)
    val sourceMeta = File(cacheDir, "$mediaId.source")
    // Si el archivo cacheado corresponde a otra URL origen (el item cambió de
    // media), no sirve: se descarta y se vuelve a descargar desde la URL nueva.
    val sameSource = try {
      sourceMeta.isFile && sourceMeta.readText() == remoteUrl
    } catch (_: Exception) { false }
    // A zero-length file counts as not cached.
    if (cached.isFile && cached.length() > 0 && sameSource) {
      // The mime type goes in the query so the local server can set Content-Type. It is
      // URL-encoded, so "video/mp4" becomes "video%2Fmp4".
      return "http://127.0.0.1:${PORT}/$mediaId?mime=${java.net.URLEncoder.encode(mimeType, "UTF-8")}"
    }
    // Files are deleted only when the origin URL changed. A missing or empty file with a matching
    // .source is simply fetched again.
    if (!sameSource) {
      cached.delete()
      sourceMeta.delete()
    }
    prefetch(remoteUrl, mediaId, mimeType)
    return remoteUrl
  }

  /** Guarda el JSON del último playlist para el fallback offline. */
  @JavascriptInterface
  fun saveLastPlaylist(json: String) {
    try {
      lastPlaylistFile.writeText(json)
    } catch (e: Exception) {
      Log.w(TAG, "No se pudo guardar la última playlist: ${e.message}")
    }
  }

  /**
   * HTML local de respaldo sin red: rota los items cacheados del último
   * playlist guardado con [saveLastPlaylist] o, si no hay ninguno, lo que
   * haya cacheado en disco ([listCachedIds]). Devuelve `null` si no hay nada
   * cacheado.
   */
  fun buildOfflineFallbackHtml(): String? {
    // The saved playlist is tried first. The disk listing is used only when the playlist gives no
    // playable item, and null is returned when both fail.
    val itemsJs = buildItemsFromLastPlaylist() ?: buildItemsFromCacheDir() ?: return null

    return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><style>" +
      "*{margin:0;padding:0;box-sizing:border-box}" +
      "html,body{width:100%;height:100%;overflow:hidden;background:#000}" +
      "#zone{position:absolute;inset:0;overflow:hidden;background:#000}" +
      "#zone img,#zone video,#zone iframe{width:100%;height:100%;object-fit:fill;border:0}" +
      "#offline{position:fixed;top:8px;right:8px;background:rgba(239,68,68,0.2);" +
      "color:#FCA5A5;font-family:sans-serif;font-size:11px;padding:4px 10px;" +
      "border-radius:99px;font-weight:600;z-index:10}" +
      "</style></head><body>" +
      "<div id=\"offline\">Sin red</div>" +
      "<div id=\"zone\"></div>" +
      "<script>" +
      "var items=[$itemsJs];" +
      "var idx=0;" +
      "function tick(){" +
      "var zone=document.getElementById('zone');" +
      "var item=items[idx];" +
      "zone.innerHTML='';" +
      "var el;" +
      "if(item.type==='video'){" +
      "el=document.createElement('video');el.autoplay=true;el.muted=true;el.playsInline=true;el.src=item.src;" +
      "}else if(item.type==='html'){" +
      "el=document.createElement('iframe');el.src=item.src;" +
      "}else{" +
      "el=document.createElement('img');el.src=item.src;" +
      "}" +
      "zone.appendChild(el);" +
      "idx=(idx+1)%items.length;" +
      "setTimeout(tick,(item.duration||15)*1000);" +
      "}" +
      "tick();" +
      "</script></body></html>"
  }

  /** Construye la lista de items a partir del último playlist persistido,
   * usando la entrada directa de cada item (`media_id` → `src`), o `null`
   * si no hay nada cacheado todavía. */
  private fun buildItemsFromLastPlaylist(): String? {
    val arr = try { JSONArray(lastPlaylistFile.readText()) } catch (_: Exception) { return null }
    val sb = StringBuilder()
    var hasVisual = false
    for (i in 0 until arr.length()) {
      val item = arr.optJSONObject(i) ?: continue
      val mediaId = item.optString("media_id", "")
      val type = item.optString("type", "")
      // A missing duration_sec defaults to 15 seconds.
      val duration = item.optDouble("duration_sec", 15.0)
      if (mediaId.isEmpty() || (type != "image" && type != "video" && type != "html")) continue
      val cached = File(cacheDir, mediaId)
      if (!cached.isFile || cached.length() == 0L) continue
      // The mime type comes from the item type, not from the file contents.
      val mime = if (type == "video") "video/mp4" else if (type == "html") "text/html" else "image/jpeg"
      val src = "http://127.0.0.1:${PORT}/$mediaId?mime=${java.net.URLEncoder.encode(mime, "UTF-8")}"
      // JSONObject.quote escapes the values into valid JS string literals. The trailing comma
      // leaves "[a,b,]", which a JS array literal accepts.
      sb.append("{type:").append(JSONObject.quote(type)).append(",src:").append(JSONObject.quote(src)).append(",duration:").append(duration).append("},")
      hasVisual = true
    }
    return if (hasVisual) sb.toString() else null
  }

  /** Alternativa sin playlist guardado utilizable: enumera lo que haya en
   * disco, con duración por defecto. */
  private fun buildItemsFromCacheDir(): String? {
    val sb = StringBuilder()
    var hasVisual = false
    for (mediaId in listCachedIds()) {
      val cached = File(cacheDir, mediaId)
      if (!cached.isFile || cached.length() == 0L) continue
      // Sin `.mime`, el tipo se deduce de la URL de origen.
      val mime = try { File(cacheDir, "$mediaId.mime").readText() } catch (_: Exception) {
        val src = try { File(cacheDir, "$mediaId.source").readText() } catch (_: Exception) { "" }
        when {
          // The extension must end the URL or come just before a query, e.g. ".../clip.mp4?v=2"
          // gives video/mp4.
          src.contains(Regex("\\.(mp4|webm|mov)(\\?|$)")) -> "video/mp4"
          src.contains(Regex("\\.(jpg|jpeg|png|gif|webp)(\\?|$)")) -> "image/jpeg"
          src.contains("/designs/canvas/") -> "text/html"
          else -> ""
        }
      }
      // Items with an unknown or empty mime type are skipped by the continue.
      val type = when {
        mime.startsWith("video") -> "video"
        mime.startsWith("text/html") -> "html"
        mime.startsWith("image") -> "image"
        else -> continue
      }
      val src = "http://127.0.0.1:${PORT}/$mediaId?mime=${java.net.URLEncoder.encode(mime, "UTF-8")}"
      sb.append("{type:").append(JSONObject.quote(type)).append(",src:").append(JSONObject.quote(src)).append(",duration:15},")
      hasVisual = true
    }
    return if (hasVisual) sb.toString() else null
  }

  /** Comprueba que el archivo del media y sus auxiliares queden dentro de cacheDir. */
  private fun isInCacheDir(mediaId: String): Boolean = try {
    // The separator is appended so that a sibling such as "media_cache_x" does not pass the prefix
    // check. All four names are checked because prefetch writes each of them.
    val base = cacheDir.canonicalPath + File.separator
    listOf(mediaId, "$mediaId.source", "$mediaId.mime", "$mediaId.part")
      .all { File(cacheDir, it).canonicalPath.startsWith(base) }
  } catch (_: Exception) { false }

  private fun prefetch(remoteUrl: String, mediaId: String, mimeType: String) {
    // At most one download runs per mediaId; repeated calls return here. The entry is removed in
    // finally, so a failed download is retried on the next getLocalUrl.
    if (!downloading.add(mediaId)) return
    // Descarga en un hilo daemon de prioridad baja.
    val thread = Thread({
      val tmp = File(cacheDir, "$mediaId.part")
      var connection: HttpURLConnection? = null
      try {
        connection = (URL(remoteUrl).openConnection() as HttpURLConnection).apply {
          connectTimeout = 15000
          readTimeout = 15000
        }
        // A redirect to another protocol is not followed: its body is no media to keep.
        if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP ${connection.responseCode}")
        connection.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
        val finalFile = File(cacheDir, mediaId)
        // Bytes go to .part first, so the final name only ever holds a fully copied file.
        if (!tmp.renameTo(finalFile)) {
          throw java.io.IOException("No se pudo mover $tmp a $finalFile")
        }
        // The cached file is served only once .source holds this exact URL.
        File(cacheDir, "$mediaId.source").writeText(remoteUrl)
        // A failed .mime write is ignored, because buildItemsFromCacheDir can infer the type from
        // .source.
        try { File(cacheDir, "$mediaId.mime").writeText(mimeType) } catch (_: Exception) {}
        Log.d(TAG, "Cacheado $mediaId (${finalFile.length()} bytes)")
      } catch (e: Exception) {
        Log.w(TAG, "Prefetch de $mediaId falló: ${e.message}")
        // Removes the partial .part so no half-written file is left behind.
        tmp.delete()
      } finally {
        connection?.disconnect()
        downloading.remove(mediaId)
      }
    }, "media-cache-prefetch-$mediaId")
    thread.isDaemon = true
    thread.priority = Thread.MIN_PRIORITY
    thread.start()
  }
}
