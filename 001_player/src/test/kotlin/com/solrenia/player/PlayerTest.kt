/*
 * Holds the setup shared by the player's Robolectric tests: the application, its solrenia_prefs
 * preferences, one BackendStub per test and at most one MainActivity controller. Views and the
 * WebView client are looked up through the current controller on every access, so they follow a
 * relaunch. Test time moves only through idle, which advances the main looper. await is for work
 * on other threads: it mixes idle with real sleeps until a condition holds.
 */
package com.solrenia.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.solrenia.stubs.BackendStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the player's tests share: the app, its settings, the backend stand-in and the started MainActivity. */
abstract class PlayerTest {

    protected val app = RuntimeEnvironment.getApplication()!!
    protected val prefs = app.getSharedPreferences("solrenia_prefs", 0)!!
    protected val backend = BackendStub()
    /**
     * Null before launch and after destroy. The getters below throw if they are used then.
     */
    private var controller: ActivityController<MainActivity>? = null

    protected val activity: MainActivity get() = controller!!.get()
    protected val webView: WebView get() = activity.findViewById(R.id.webView)
    protected val client get() = shadowOf(webView).webViewClient
    protected val loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl
    /** The JS interface the page calls as AndroidMediaCache. */
    protected val mediaCache get() = shadowOf(webView).getJavascriptInterface("AndroidMediaCache") as MediaCacheManager

    @After
    fun closeAll() {
        // destroy does nothing without a controller, so tests that never launched still close the
        // backend.
        destroy()
        backend.close()
    }

    protected fun destroy() {
        controller?.destroy()
        // Clearing the controller makes a second destroy do nothing and lets launch build a fresh
        // activity.
        controller = null
    }

    private fun mainIntent(category: String) = Intent(Intent.ACTION_MAIN).addCategory(category).setClass(app, MainActivity::class.java)

    /** Starts MainActivity as the launcher does. */
    protected fun launch() {
        // setup takes the activity through create, start and resume and makes it visible, so
        // onCreate's first load has already happened on return.
        controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent(Intent.CATEGORY_LAUNCHER)).setup()
    }

    /** Launches the running (single-task) MainActivity again, from the launcher or as the home screen. */
    protected fun relaunch(category: String) = controller!!.newIntent(mainIntent(category))

    /** Starts on the default server; the page then pairs and finishes at the backend's URL for [token]. */
    protected fun pair(token: String = "tok1", orientation: String = "landscape", pin: String = "1357"): String {
        backend.screens[token] = BackendStub.Screen(orientation, pin)
        launch()
        // The page finishing at the token URL is what makes the player save it. The URL is
        // returned so tests can check against it.
        return backend.playerUrl(token).also { client.onPageFinished(webView, it) }
    }

    /**
     * Advances the main looper's clock and runs every task due within that span. With 0 it runs
     * only what is already due.
     */
    protected fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until [done] holds, for what the player does on its own threads. */
    protected fun await(seconds: Long = 20, done: () -> Boolean) {
        // The deadline uses real time because the awaited work runs on other threads. The 20 ms
        // sleeps give those threads time between checks.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** A request as the page's WebView makes it. */
    protected fun request(url: String, mainFrame: Boolean = false, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }

    /** The page failed to load [url], by default its main frame. */
    protected fun failLoad(url: String, mainFrame: Boolean = true) = client.onReceivedError(webView, request(url, mainFrame), object : WebResourceError() {
        // A host-lookup failure, the error an unreachable or unknown server gives.
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    })

    companion object {
        const val DEFAULT_URL = "https://player-server.example/player"
    }
}
