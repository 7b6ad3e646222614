package com.solrenia.player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "RemoteControlServer"

/**
 * Poll interval in milliseconds, here 7 seconds.
 */
private const val POLL_INTERVAL_MS = 7_000L

/**
 * Recibe comandos remotos del backend por polling HTTP (cada 7 segundos).
 *
 * Por cada comando recibido se ejecuta la acción (usando el WebView, el caché
 * local y AppUpdater) y se manda el resultado de vuelta al backend.
 */
class RemoteControlServer(
    private val context: Context,
    private val token: String,
    private val apiBase: String,
    private val webView: WebView,
    private val mediaCache: MediaCacheManager,
) {
    @Volatile private var running = false
    private var pollThread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start() {
        // Calling start again while running does nothing.
        if (running) return
        running = true
        pollThread = Thread({ pollLoop() }, "remote-control-poll").apply {
            // Daemon, so this thread never keeps the process alive by itself.
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        pollThread?.interrupt()
        pollThread = null
    }

    private fun pollLoop() {
        while (running) {
            try {
                fetchPendingCommand()?.let { cmd ->
                    val commandId = cmd.getString("id")
                    val action = cmd.getString("action")
                    Log.d(TAG, "Ejecutando comando $commandId ($action)")
                    val result = executeAction(action, cmd.optJSONObject("params"))
                    // The action has already run. If reporting fails, only the log below records
                    // it.
                    reportResult(commandId, result)
                }
            } catch (e: Exception) {
                Log.w(TAG, "poll: ${e.message}")
            }
            try {
                // The sleep follows every iteration, including one that handled a command, so at
                // most one command runs per 7 seconds.
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (_: InterruptedException) {
                // An interrupt from stop() ends the thread during the sleep without waiting for
                // the next running check.
                return
            }
        }
    }

    private fun executeAction(action: String, params: JSONObject? = null): JSONObject {
        return when (action) {
            "restart_player" -> {
                // WebView operations deben correr en el hilo principal de Android.
                val latch = CountDownLatch(1)
                mainHandler.post {
                    webView.reload()
                    latch.countDown()
                }
                // Blocks the poll thread until the main thread has run reload(), so the result is
                // reported only after the reload call.
                latch.await()
                JSONObject().put("ok", true)
            }
            "clear_cache" -> {
                val deleted = mediaCache.clearCache()
                RemoteLogBuffer.add(TAG, "clear_cache: $deleted archivos borrados")
                JSONObject().put("ok", true).put("deleted", deleted)
            }
            "reboot" -> JSONObject()
                .put("ok", false)
                .put(
                    "error",
                    "Reiniciar el dispositivo no está disponible en Android (requiere permisos de administrador del equipo)",
                )
            "status" -> buildStatus()
            "screenshot" -> buildScreenshot()
            "update_app" -> {
                val apk = try {
                    AppUpdater.downloadApk(
                        context,
                        "$apiBase/public/downloads/solrenia-player.apk",
                    )
                } catch (e: Exception) {
                    RemoteLogBuffer.add(TAG, "update_app descarga: ${e.message}")
                    // A download exception is handled like a null result: the command reports
                    // ok=false.
                    null
                }
                if (apk == null) {
                    JSONObject().put("ok", false).put("error", "No se pudo descargar la actualización")
                } else {
                    // Si se pidió orientación vertical, fijar la pantalla en retrato.
                    // Vuelve a panorámica sola tras 90 segundos.
                    if (params?.optString("orientation") == "portrait") {
                        mainHandler.post {
                            val activity = webView.context as? Activity
                            activity?.requestedOrientation =
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            mainHandler.postDelayed(
                                { activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
                                90_000L,
                            )
                        }
                    }
                    // Diferir la instalación 2,5 s para que el resultado de este comando
                    // alcance a enviarse antes de instalar.
                    Thread {
                        try {
                            Thread.sleep(2500)
                            AppUpdater.install(context, apk)
                        } catch (e: Exception) {
                            RemoteLogBuffer.add(TAG, "update_app instalar: ${e.message}")
                        }
                    }.start()
                    // Reported before install runs. An install failure only shows up in
                    // RemoteLogBuffer.
                    JSONObject().put("ok", true).put("installing", true)
                }
            }
            "logs" -> JSONObject().put("ok", true).put("logs", RemoteLogBuffer.dump())
            else -> JSONObject().put("ok", false).put("error", "Acción desconocida: $action")
        }
    }

    private fun fetchPendingCommand(): JSONObject? {
        val conn = (URL("$apiBase/api/screens/player/pending-commands").openConnection() as HttpURLConnection).apply {
            setRequestProperty("X-Screen-Token", token)
            // Informa al backend qué versión del APK está instalada.
            val (versionCode, versionName) = installedAppVersion(context)
            // Version headers go out on every poll, not only when a command is pending.
            setRequestProperty("X-App-Version-Code", versionCode.toString())
            setRequestProperty("X-App-Version-Name", versionName)
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // isNull is true for both a missing key and an explicit JSON null. optJSONObject also
            // yields null when "command" isn't an object.
            return if (json.isNull("command")) null else json.optJSONObject("command")
        } finally {
            conn.disconnect()
        }
    }

    private fun reportResult(commandId: String, result: JSONObject) {
        // Top-level "ok" mirrors the action result and defaults to false when the result lacks it.
        val payload = JSONObject()
            .put("command_id", commandId)
            .put("ok", result.optBoolean("ok", false))
            .put("result", result)
        val conn = (URL("$apiBase/api/screens/player/command-result").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Screen-Token", token)
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        try {
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading the response completes the exchange. HttpURLConnection throws here on error
            // status codes.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** Estado en vivo del sistema, leído del propio player. */
    private fun buildStatus(): JSONObject {
        val result = JSONObject().put("ok", true)

        // Disco (almacenamiento interno donde vive el caché)
        try {
            val stat = StatFs(context.filesDir.path)
            val total = stat.blockCountLong * stat.blockSizeLong
            // Uses available blocks, so blocks reserved by the system count toward disk_used.
            val free = stat.availableBlocksLong * stat.blockSizeLong
            result.put("disk_total", total)
            result.put("disk_used", total - free)
            result.put("disk_free", free)
        } catch (e: Exception) {
            Log.w(TAG, "disk: ${e.message}")
        }

        // Caché de medios: cuántos archivos hay guardados localmente.
        // Además, cuántos de los medios de la playlist actual están realmente cacheados.
        try {
            val cached = mediaCache.listCachedIds()
            result.put("cache_files", cached.size)
            val cachedIds = JSONArray(cached)
            result.put("cached_media_ids", cachedIds)
            // null means the playlist request failed, and then the
            // cache_total/cache_cached/cache_pct keys are omitted.
            val playlistIds = fetchCurrentPlaylistMediaIds()
            if (playlistIds != null) {
                val total = playlistIds.size
                // Playlist ids are counted once per occurrence, so a repeated media_id counts
                // twice.
                val foundInCache = playlistIds.count { it in cached }
                result.put("cache_total", total)
                result.put("cache_cached", foundInCache)
                // Whole percent, e.g. 7 of 9 gives 78. An empty playlist gives null instead of
                // dividing by zero.
                result.put("cache_pct", if (total > 0) Math.round(foundInCache * 100.0 / total) else JSONObject.NULL)
            }
        } catch (e: Exception) {
            Log.w(TAG, "cache status: ${e.message}")
        }

        // Memoria (RAM del sistema)
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // Integer division truncates, and usedMb is derived from the truncated totals.
            val totalMb = info.totalMem / 1024 / 1024
            val usedMb = totalMb - info.availMem / 1024 / 1024
            result.put("ram_total_mb", totalMb)
            result.put("ram_used_mb", usedMb)
            // Rounded to one decimal. For example, 1536 of 2048 MB gives 750/10 = 75.0.
            result.put("ram_pct", if (totalMb > 0) Math.round(usedMb * 1000.0 / totalMb) / 10.0 else JSONObject.NULL)
        } catch (e: Exception) {
            Log.w(TAG, "ram: ${e.message}")
        }

        // CPU (dos lecturas de /proc/stat separadas por 300 ms para obtener el porcentaje actual)
        cpuPercent()?.let { result.put("cpu_pct", it) }

        // Temperatura (lo leemos si el kernel la expone)
        cpuTemp()?.let { result.put("cpu_temp", it) }

        return result
    }

    private fun readCpuTimes(): Pair<Long, Long> {
        val fields = File("/proc/stat").bufferedReader().use { it.readLine()!! }
            .split("\\s+".toRegex()).drop(1).map { it.toLong() }
        // /proc/stat's first line is "cpu" followed by cumulative times. After dropping the label,
        // index 3 is idle and index 4 is iowait, and the sum of all fields is the total.
        return Pair(fields[3] + fields[4], fields.sum()) // idle + iowait, total
    }

    private fun cpuPercent(): Double? = try {
        val (idle1, total1) = readCpuTimes()
        Thread.sleep(300)
        val (idle2, total2) = readCpuTimes()
        val didle = idle2 - idle1
        val dtot = total2 - total1
        // Busy share of the time elapsed between reads, to one decimal. For example, total +1000
        // and idle +250 gives 750/10 = 75.0. Returns null when no ticks elapsed.
        if (dtot > 0) Math.round((1 - didle.toDouble() / dtot) * 1000).toDouble() / 10.0 else null
    } catch (_: Exception) {
        null
    }

    private fun cpuTemp(): Double? = listOf(
        "/sys/class/thermal/thermal_zone0/temp",
        "/sys/class/thermal/thermal_zone1/temp",
    ).firstNotNullOfOrNull { path ->
        try {
            val raw = File(path).readText().trim().toDouble()
            // Values over 1000 are taken as millidegrees, so 45000 becomes 45.0. Smaller values
            // are used as degrees.
            if (raw > 1000) raw / 1000.0 else raw
        } catch (_: Exception) {
            null
        }
    }

    /** Lista de media_ids de la playlist actual, o null si no pudo consultarse. */
    private fun fetchCurrentPlaylistMediaIds(): List<String>? {
        val conn = (URL("$apiBase/api/screens/player/playlist").openConnection() as HttpURLConnection).apply {
            setRequestProperty("X-Screen-Token", token)
            connectTimeout = 8_000
            readTimeout = 8_000
        }
        return try {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A response without "items" counts as an empty playlist, not as a failure.
            val items = JSONObject(body).optJSONArray("items") ?: return emptyList()
            (0 until items.length()).map { items.getJSONObject(it).getString("media_id") }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** Captura el WebView (donde corre el slideshow) a PNG en base64. */
    private fun buildScreenshot(): JSONObject {
        return try {
            val latch = CountDownLatch(1)
            var bitmap: Bitmap? = null
            // PixelCopy necesita el hilo principal para pedir la captura de la ventana.
            mainHandler.post {
                // PixelCopy delivers to mainHandler, so onResult and the fallback capture both run
                // on the main thread.
                // A capture that throws (a WebView with no size) leaves bitmap null and ends the wait.
                try {
                    captureWebView(webView) { result ->
                        bitmap = result
                        latch.countDown()
                    }
                } catch (e: Exception) { latch.countDown() }
            }
            // Waits at most 8 seconds. If the capture hasn't finished by then, bitmap is still
            // null and an error result is returned. The latch's countDown/await pair makes the
            // bitmap written on the main thread visible here.
            latch.await(8, TimeUnit.SECONDS)

            val bmp = bitmap ?: return JSONObject().put("ok", false).put("error", "No se pudo capturar la pantalla")
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // NO_WRAP keeps the base64 string on a single line for the JSON field.
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            JSONObject().put("ok", true).put("image", b64)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "Error desconocido")
        }
    }

    /**
     * Captura el WebView asincrónicamente con PixelCopy, que copia directo la
     * región de la ventana donde está el WebView.
     *
     * Si PixelCopy no está disponible o falla, se recae al método viejo
     * (draw con setLayerType SOFTWARE).
     */
    private fun captureWebView(view: WebView, onResult: (Bitmap) -> Unit) {
        val activity = view.context as? Activity
        if (activity != null && view.width > 0 && view.height > 0) {
            val dest = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val loc = IntArray(2)
            view.getLocationInWindow(loc)
            // getLocationInWindow gives window coordinates, which is what PixelCopy expects for
            // the source rectangle.
            val srcRect = Rect(loc[0], loc[1], loc[0] + view.width, loc[1] + view.height)
            try {
                PixelCopy.request(
                    activity.window,
                    srcRect,
                    dest,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            onResult(dest)
                        } else {
                            Log.w(TAG, "PixelCopy falló (código $copyResult), uso captura por canvas como respaldo")
                            // The fallback still sends a bitmap, so a failed copy never leaves the
                            // latch waiting.
                            onResult(captureWebViewLegacy(view))
                        }
                    },
                    mainHandler,
                )
                return
            } catch (e: Exception) {
                Log.w(TAG, "PixelCopy no disponible: ${e.message}")
            }
        }
        onResult(captureWebViewLegacy(view))
    }

    /**
     * Captura el WebView con la API vieja (draw al canvas con la capa por
     * software) y restaura después el tipo de capa original.
     */
    private fun captureWebViewLegacy(view: WebView): Bitmap {
        val originalLayer = view.layerType
        // A software layer makes draw() render WebView content into the bitmap canvas. The
        // original layer type is restored right after.
        view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        view.setLayerType(originalLayer, null)
        return bitmap
    }
}
