/*
 * Logs every request in requests first and then routes it by path, answering 401 on
 * /api/screens/player/ routes unless X-Screen-Token names a known screen; each exchange is closed
 * after its answer, even when a handler throws.
 */
package com.solrenia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Stand-in for the signage backend, a server that commands the screens and can't be had here.
 *
 * A plain HTTP server on 127.0.0.1, on a port of its own choosing, that answers the routes the
 * player calls from its own state: screens by token, a command queue and the results posted back,
 * a playlist, the update APK and uploaded files. Its caller (a test or the start command) fills
 * that state and points the player at [playerUrl].
 */
class BackendStub : AutoCloseable {

    class Screen(val orientation: String, val maintenancePin: String)

    class Request(val method: String, val path: String, val headers: Map<String, String>)

    /** Screens by their X-Screen-Token. */
    val screens = ConcurrentHashMap<String, Screen>()

    /** Pending commands as JSON objects (see [queueCommand]); each poll takes one. */
    val commands = ConcurrentLinkedQueue<String>()

    /** Bodies posted to command-result, in the order they came. */
    val results = LinkedBlockingQueue<String>()

    /** Playlist items as media_id to type; each is served from /uploads/<media_id>. */
    val playlist = CopyOnWriteArrayList<Pair<String, String>>()

    /** Files under /uploads/, by name. */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    /** The file at /public/downloads/solrenia-player.apk, or null for 404. */
    @Volatile var apk: ByteArray? = null

    /** Every request received, first header value by lower-case name. */
    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try { handle(exchange) } finally { exchange.close() }
        }
        server.start()
    }

    fun playerUrl(token: String) = "$baseUrl/player?token=$token"

    fun queueCommand(id: String, action: String) {
        commands.add("{\"id\":${quote(id)},\"action\":${quote(action)}}")
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        requests.add(Request(exchange.requestMethod, path, headers))
        val screen = headers["x-screen-token"]?.let { screens[it] }
        when {
            path == "/player" -> send(exchange, 200, "text/html", PAGE.toByteArray())
            path.startsWith("/api/screens/player/") && screen == null -> send(exchange, 401, "application/json", "{}".toByteArray())
            path == "/api/screens/player/setup" -> json(exchange,
                "{\"screen\":{\"orientation\":${quote(screen!!.orientation)},\"maintenance_pin\":${quote(screen.maintenancePin)}}}")
            path == "/api/screens/player/pending-commands" -> json(exchange, "{\"command\":${commands.poll() ?: "null"}}")
            path == "/api/screens/player/command-result" && exchange.requestMethod == "POST" -> {
                results.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                json(exchange, "{\"ok\":true}")
            }
            path == "/api/screens/player/playlist" -> json(exchange, playlist.joinToString(",", "{\"items\":[", "]}") { (id, type) ->
                "{\"media_id\":${quote(id)},\"type\":${quote(type)},\"url\":${quote("$baseUrl/uploads/$id")}}"
            })
            path == "/public/downloads/solrenia-player.apk" -> apk?.let { send(exchange, 200, "application/vnd.android.package-archive", it) }
                ?: send(exchange, 404, "text/plain", ByteArray(0))
            path.startsWith("/uploads/") -> uploads[path.removePrefix("/uploads/")]?.let { serveFile(exchange, it, headers["range"]) }
                ?: send(exchange, 404, "text/plain", ByteArray(0))
            else -> send(exchange, 404, "text/plain", ByteArray(0))
        }
    }

    /** Whole file, or the part a "bytes=start-[end]" Range asks for. */
    private fun serveFile(exchange: HttpExchange, data: ByteArray, range: String?) {
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val bounds = range?.removePrefix("bytes=")?.split("-", limit = 2)
        val start = bounds?.get(0)?.toIntOrNull() ?: return send(exchange, 200, "application/octet-stream", data)
        val end = bounds.getOrNull(1)?.toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${data.size}")
        send(exchange, 206, "application/octet-stream", data.copyOfRange(start, end + 1))
    }

    private fun json(exchange: HttpExchange, body: String) = send(exchange, 200, "application/json", body.toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private companion object {
        const val PAGE = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"></head>" +
            "<body><div id=\"zone\"></div><script>function pollAllZones(){}</script></body></html>"
    }
}
