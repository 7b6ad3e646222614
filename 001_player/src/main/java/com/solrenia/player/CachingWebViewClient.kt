/*
 * Serves GET requests whose URL contains /uploads/ to a WebView from a disk cache, fetching over
 * HTTP when needed. shouldInterceptRequest wraps interceptOrNull, where null means the WebView
 * loads the request itself. A cached file counts as a hit only when its .done marker exists;
 * otherwise networkFetch runs, wrapping full 200 responses in a TeeInputStream given a .part path,
 * the final file and the marker. When the network fails, any existing cache file is served, marker
 * or not.
 */
package com.solrenia.player

import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

private const val TAG = "CachingWebViewClient"

private const val TIMEOUT_MS = 6_000

/**
 * WebViewClient custom que intercepta los GET de /uploads/ y los sirve
 * desde caché local, descargando y cacheando simultáneamente.
 *
 * Arquitectura:
 * - Primera vez: fetch desde network → escribe a disco + sirve al WebView en paralelo.
 * - Repeticiones: sirve directo del archivo local (sin network).
 * - Errores de red: si hay archivo en caché, se sirve desde ahí.
 */
open class CachingWebViewClient(private val cacheDir: File) : WebViewClient() {

    init { if (!cacheDir.exists()) cacheDir.mkdirs() }

    // Si el proceso renderer se cae, se recarga la página y se devuelve true
    // para que la app siga funcionando.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Log.w(TAG, "Render process gone (crashed=${detail.didCrash()}), recargando WebView")
        // The reload is posted to the view's queue instead of running inside this callback.
        view.post { view.reload() }
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return try {
            interceptOrNull(request)
        } catch (e: Exception) {
            // Cualquier error inesperado → dejar pasar el request normal al WebView.
            Log.w(TAG, "Interceptor falló, dejando pasar el pedido normal: ${e.message}")
            null
        }
    }

    private fun interceptOrNull(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        val method = request.method

        // Solo interceptar GET de archivos subidos (/uploads/)
        if (method != "GET" || !url.contains("/uploads/")) return null

        val cacheFile = cacheFileFor(url)
        val metaFile = File(cacheFile.path + ".done")
        val rangeHeader = request.requestHeaders["Range"]

        // ── Cache hit ─────────────────────────────────────────────────────
        if (metaFile.exists() && cacheFile.exists()) {
            try {
                return serveFromCache(cacheFile, url, rangeHeader)
            } catch (e: Exception) {
                Log.w(TAG, "Cache read failed for $url: ${e.message}")
                // Falla al leer la caché → caer a network (más abajo)
            }
        }

        // ── Cache miss → network fetch + tee to disk ───────────────────────
        return try {
            networkFetch(url, rangeHeader, cacheFile, metaFile)
        } catch (e: Exception) {
            Log.w(TAG, "Network failed for $url, falling back to cache: ${e.message}")
            // Si network falló pero hay archivo en caché → servir eso
            try {
                if (cacheFile.exists()) serveFromCache(cacheFile, url, rangeHeader) else null
            } catch (_: Exception) { null }
        }
    }

    /**
     * Names the entry by the lowercase hex MD5 of the full URL, always 32 characters, so URLs
     * differing only in query string get separate files.
     */
    private fun cacheFileFor(url: String): File {
        val key = MessageDigest.getInstance("MD5")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(cacheDir, key)
    }

    private fun networkFetch(
        url: String,
        rangeHeader: String?,
        cacheFile: File,
        doneMarker: File
    ): WebResourceResponse {
        // The WebView's Range header is passed through, so the server decides between 200 and 206.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            rangeHeader?.let { setRequestProperty("Range", it) }
        }
        conn.connect()

        val code = conn.responseCode
        // Throwing here sends interceptOrNull to its cache fallback.
        if (code !in 200..299) {
            conn.disconnect()
            throw Exception("HTTP $code")
        }

        // Keeps Content-Type before any parameters, e.g. "video/mp4; codecs=x" gives "video/mp4";
        // missing or blank falls back to guessing from the URL.
        val mimeType = conn.contentType?.substringBefore(";")?.trim()?.takeIf { it.isNotBlank() }
            ?: guessMime(url)

        // Only these three server headers reach the WebView response.
        val responseHeaders = buildMap<String, String> {
            conn.getHeaderField("Content-Range")?.let { put("Content-Range", it) }
            conn.getHeaderField("Content-Length")?.let { put("Content-Length", it) }
            conn.getHeaderField("Accept-Ranges")?.let { put("Accept-Ranges", it) }
        }

        // Solo cachear si es un GET completo (206 = Range request /range parcial → no cachear)
        val inputStream = if (rangeHeader == null && code == 200) {
            val totalBytes = conn.getHeaderField("Content-Length")?.toLongOrNull()
            TeeInputStream(
                source = conn.inputStream,
                tempFile = File(cacheFile.path + ".part"),
                finalFile = cacheFile,
                doneMarker = doneMarker,
                expectedLength = totalBytes
            )
        } else {
            // Ranged and other non-200 success responses stream straight through and are never
            // written to the cache.
            conn.inputStream
        }

        // The connection stays open because the WebView reads the body from this stream; any 2xx
        // other than 206 is labeled OK.
        return WebResourceResponse(
            mimeType, "UTF-8",
            code,
            if (code == 206) "Partial Content" else "OK",
            responseHeaders,
            inputStream
        )
    }

    /**
     * The MIME type always comes from the URL; a Range header starting with bytes= gets 206,
     * anything else the whole file with 200.
     */
    private fun serveFromCache(cacheFile: File, url: String, rangeHeader: String?): WebResourceResponse {
        val mimeType = guessMime(url)
        val fileLen = cacheFile.length()

        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Range request → extraer start-end del header
            val rangeVals = rangeHeader.removePrefix("bytes=").split("-", limit = 2)
            // A suffix range "bytes=-N" asks for the last N bytes.
            val suffixLen = if (rangeVals[0].isEmpty()) rangeVals.getOrNull(1)?.toLongOrNull() else null
            // For a 1000-byte file: bytes=100-199 gives 100 to 199, bytes=500- gives 500 to 999,
            // bytes=-300 gives 700 to 999, and a suffix longer than the file starts at 0.
            val start = if (suffixLen != null) (fileLen - suffixLen).coerceAtLeast(0L) else rangeVals.getOrNull(0)?.toLongOrNull() ?: 0L
            val end = if (suffixLen != null) fileLen - 1 else rangeVals.getOrNull(1)?.toLongOrNull() ?: (fileLen - 1)
            // A start at or past the end, including bytes=-0, returns 416 with no body.
            if (start >= fileLen) return WebResourceResponse(mimeType, "UTF-8", 416, "Range Not Satisfiable", mapOf("Content-Range" to "bytes */$fileLen"), null)
            // Caps the length to the file: bytes=900-5000 on 1000 bytes gives 100 bytes and
            // Content-Range bytes 900-999/1000.
            val contentLen = (end - start + 1).coerceAtMost(fileLen - start)
            // Closed when the WebView closes the LimitedInputStream.
            val raf = RandomAccessFile(cacheFile, "r").apply { seek(start) }
            val headers = mapOf(
                "Content-Range" to "bytes $start-${start + contentLen - 1}/$fileLen",
                "Accept-Ranges" to "bytes",
                "Content-Length" to contentLen.toString()
            )
            return WebResourceResponse(mimeType, "UTF-8", 206, "Partial Content", headers,
                LimitedInputStream(raf, contentLen))
        }

        // Full file
        val headers = mapOf("Content-Length" to fileLen.toString(), "Accept-Ranges" to "bytes")
        return WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers,
            FileInputStream(cacheFile))
    }

    /**
     * Matches extensions anywhere in the URL, ignoring case, first hit winning, so a query
     * containing .mp4 also yields video/mp4.
     */
    private fun guessMime(url: String): String = when {
        url.contains(".mp4", true) -> "video/mp4"
        url.contains(".webm", true) -> "video/webm"
        url.contains(".mov", true) -> "video/quicktime"
        url.contains(".jpg", true) || url.contains(".jpeg", true) -> "image/jpeg"
        url.contains(".png", true) -> "image/png"
        url.contains(".gif", true) -> "image/gif"
        else -> "application/octet-stream"
    }
}
