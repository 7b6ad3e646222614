package com.solrenia.player

import android.webkit.RenderProcessGoneDetail
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest : PlayerTest() {

    /**
     * 1000 bytes whose values follow their position modulo 256, so any range slice can be compared
     * by offset.
     */
    private val image = ByteArray(1000) { it.toByte() }

    /** The page asks for media m1 until the player answers with its local copy. */
    private fun cacheImage(): String {
        backend.uploads["a.png"] = image
        val remote = "${backend.baseUrl}/uploads/a.png"
        // The first ask returns the remote URL and starts the download. Later asks return the
        // local URL once the copy is complete.
        assertEquals(remote, mediaCache.getLocalUrl(remote, "m1", "image/png"))
        await { mediaCache.getLocalUrl(remote, "m1", "image/png") != remote }
        return mediaCache.getLocalUrl(remote, "m1", "image/png")
    }

    private fun get(url: String, range: String? = null) =
        (URL(url).openConnection() as HttpURLConnection).apply { range?.let { setRequestProperty("Range", it) } }

    @Test
    fun pagePrefetchesMediaThatTheLocalServerServesWholeAndByRange() {
        launch()
        val outside = "${backend.baseUrl}/uploads/outside.png"
        // An id containing ../ gets the remote URL back, and the last assertion shows the file is
        // never fetched.
        assertEquals(outside, mediaCache.getLocalUrl(outside, "../outside", "image/png"))

        val local = cacheImage()

        // The local URL is the id as the path, with the MIME type URL-encoded as a query, so
        // image/png becomes image%2Fpng.
        assertEquals("http://127.0.0.1:8778/m1?mime=image%2Fpng", local)
        get(local).run {
            assertEquals("image/png", contentType)
            assertArrayEquals(image, inputStream.readBytes())
        }
        get(local, "bytes=100-199").run {
            assertEquals(206, responseCode)
            assertEquals("bytes 100-199/1000", getHeaderField("Content-Range"))
            assertArrayEquals(image.copyOfRange(100, 200), inputStream.readBytes())
        }
        get(local, "bytes=900-1999").run {
            assertEquals("bytes 900-999/1000", getHeaderField("Content-Range"))
            assertArrayEquals(image.copyOfRange(900, 1000), inputStream.readBytes())
        }
        // A start at or past the size gets 416, and an id never cached gets 404.
        assertEquals(416, get(local, "bytes=1000-").responseCode)
        assertEquals(404, get("http://127.0.0.1:8778/m2").responseCode)
        assertEquals(listOf("m1"), mediaCache.listCachedIds())
        // clearCache counts every file it removes, here 3 for the single id m1.
        assertEquals(3, mediaCache.clearCache())
        assertEquals(emptyList<String>(), mediaCache.listCachedIds())
        assertTrue(backend.requests.none { it.path == "/uploads/outside.png" })
    }

    @Test
    fun aRedirectToAnotherProtocolIsNotCachedAsTheMedia() {
        // Counts every request, to show the failed download is tried again rather than kept.
        val hits = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                hits.incrementAndGet()
                // HttpURLConnection does not follow a redirect from http to https, so the player
                // receives the 302 with its moved body. The test checks that this body is never
                // stored as m1.
                it.responseHeaders.add("Location", "https://127.0.0.1:1/a.png")
                it.sendResponseHeaders(302, 5)
                it.responseBody.use { body -> body.write("moved".toByteArray()) }
            }
            start()
        }
        launch()
        val remote = "http://127.0.0.1:${server.address.port}/uploads/a.png"

        // A failed download is tried again on the next ask; a cached one would be served instead.
        await { mediaCache.getLocalUrl(remote, "m1", "image/png") == remote && hits.get() >= 2 }
        server.stop(0)
        assertEquals(emptyList<String>(), mediaCache.listCachedIds())
    }

    @Test
    fun failedSavedUrlShowsTheOfflinePageFromCacheAndRetriesIn15Seconds() {
        val url = backend.playerUrl("tok1")
        prefs.edit().putString("player_url", url).commit()
        launch()
        cacheImage()
        // m9 is listed but not cached, so only m1 reaches the offline page, and its duration_sec 8
        // appears as duration:8.0.
        mediaCache.saveLastPlaylist("""[{"media_id":"m1","type":"image","duration_sec":8},{"media_id":"m9","type":"video"}]""")

        failLoad("$url&rotation=90")
        idle()

        val offline = shadowOf(webView).lastLoadDataWithBaseURL
        // The offline page is loaded as data with the local server as its base URL, and its media
        // come from that server.
        assertEquals("http://127.0.0.1:8778/", offline.baseUrl)
        assertTrue(offline.data.contains("""var items=[{type:"image",src:"http:\/\/127.0.0.1:8778\/m1?mime=image%2Fjpeg",duration:8.0},];"""))
        // about:blank marks the view so the retry can be timed: at 14 seconds the blank page is
        // still there, and at 15 the saved URL reloads.
        webView.loadUrl("about:blank")
        idle(14)
        assertEquals("about:blank", loadedUrl)
        idle(1)
        assertEquals("$url&rotation=90", loadedUrl)

        // The retry fails too: the offline page comes back in place of the error.
        failLoad("$url&rotation=90")
        idle()
        // A new data load means the offline page was built again after the second failure.
        assertNotSame(offline, shadowOf(webView).lastLoadDataWithBaseURL)
    }

    @Test
    fun withNothingCachedTheTenthFailureDropsTheSavedUrlForTheDefaultServer() {
        val url = backend.playerUrl("tok1")
        prefs.edit().putString("player_url", url).commit()
        launch()

        // With no cached media, nine failures keep the pairing and show no offline page. The tenth
        // clears player_url and loads the default server.
        repeat(9) { failLoad("$url&rotation=90"); idle() }
        assertEquals(url, prefs.getString("player_url", null))
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)

        failLoad("$url&rotation=90")
        idle()
        assertNull(prefs.getString("player_url", null))
        assertEquals("$DEFAULT_URL?rotation=90", loadedUrl)
    }

    @Test
    fun everyTwelveSecondsThePageIsAskedToPollItsZonesUntilDestroyed() {
        // The exact script the player evaluates. The typeof guard makes it do nothing on pages
        // that define no pollAllZones.
        val poll = "if (typeof pollAllZones === 'function') { pollAllZones(); }"
        launch()
        // Kept in a local so the view can still be checked after destroy clears the controller.
        val view = webView
        idle(11)
        assertNull(shadowOf(view).lastEvaluatedJavascript)
        idle(1)
        assertEquals(poll, shadowOf(view).lastEvaluatedJavascript)

        // Evaluating mark by hand shows that the next tick really replaces the last evaluated
        // script.
        view.evaluateJavascript("mark", null)
        idle(12)
        assertEquals(poll, shadowOf(view).lastEvaluatedJavascript)

        destroy()
        view.evaluateJavascript("mark", null)
        // Two full periods pass after destroy with mark still last, so the timer has stopped.
        idle(24)
        assertEquals("mark", shadowOf(view).lastEvaluatedJavascript)
    }

    /**
     * Sends a page request to shouldInterceptRequest. A null return means the WebView loads the
     * URL itself.
     */
    private fun intercept(url: String, method: String = "GET", range: String? = null) =
        client.shouldInterceptRequest(webView, request(url, method = method, headers = range?.let { mapOf("Range" to it) } ?: emptyMap()))

    @Test
    fun uploadsAreFetchedOnceThenServedFromDiskWholeByRangeAndOffline() {
        val video = ByteArray(5000) { (it % 251).toByte() }
        backend.uploads["v.mp4"] = video
        backend.uploads["w.mp4"] = video
        launch()
        val url = "${backend.baseUrl}/uploads/v.mp4"

        // The first response streams the download. Reading it to the end keeps the copy, and later
        // requests, ranges included, come from disk, so the backend sees v.mp4 once.
        assertArrayEquals(video, intercept(url)!!.data.use { it.readBytes() })
        intercept(url)!!.run {
            assertEquals("video/mp4", mimeType)
            assertArrayEquals(video, data.readBytes())
        }
        intercept(url, range = "bytes=10-19")!!.run {
            assertEquals(206, statusCode)
            assertEquals("bytes 10-19/5000", responseHeaders["Content-Range"])
            assertArrayEquals(video.copyOfRange(10, 20), data.readBytes())
        }
        assertEquals(416, intercept(url, range = "bytes=5000-")!!.statusCode)
        assertEquals(1, backend.requests.count { it.path == "/uploads/v.mp4" })

        // A download the page stops early is not kept.
        intercept("${backend.baseUrl}/uploads/w.mp4")!!.data.use { it.read(ByteArray(10)) }
        // Reading 10 bytes and closing drops the partial copy, so the next request downloads w.mp4
        // again.
        intercept("${backend.baseUrl}/uploads/w.mp4")!!.data.close()
        assertEquals(2, backend.requests.count { it.path == "/uploads/w.mp4" })

        // API paths and POST requests are not intercepted.
        assertNull(intercept("${backend.baseUrl}/api/screens/player/playlist"))
        assertNull(intercept(url, method = "POST"))

        // Offline, a copy on disk is served even without its completion marker; nothing else is.
        File(app.cacheDir, "uploads_cache").listFiles { f -> f.name.endsWith(".done") }!!.forEach { it.delete() }
        // With the backend closed and the .done markers deleted, v.mp4 is still served from its
        // file. x.png was never downloaded and gets null.
        backend.close()
        assertArrayEquals(video, intercept(url)!!.data.readBytes())
        assertNull(intercept("${backend.baseUrl}/uploads/x.png"))
    }

    @Test
    fun rendererCrashReloadsThePage() {
        launch()
        // A minimal crash detail: didCrash is true and the exit priority is 0.
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }

        // Returning true tells the WebView the crash is handled. The reload runs when the looper
        // idles.
        assertTrue(client.onRenderProcessGone(webView, gone))
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }
}
