/*
 * Runs a full-screen landscape player that shows a web page in a WebView, loaded from a saved
 * player URL or, when none is saved, from a default server. loadPlayer sets up the WebView, its
 * caching client, the media cache bridge, a remote-control server and a 12-second poll of the
 * page. Page callbacks drive the rest: a finished load with a token saves the URL, and a failed
 * main-frame load leads to manual pairing or to an offline page with timed retries. All lasting
 * state sits in one preferences file, which onCreate, the page callbacks, the maintenance flow and
 * a background config fetch share. A 5-second touch or a long Back press opens a PIN-gated
 * maintenance menu, and a watchdog install is offered three seconds after start.
 */
package com.solrenia.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * A single activity that switches between the pairing views and the WebView. playerLoaded records
 * which one is on screen.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var pairingContainer: LinearLayout
    private lateinit var manualUrlContainer: LinearLayout
    private lateinit var urlInput: EditText
    /**
     * True while the WebView, not the pairing screen, is showing. It gates hiding the system bars,
     * the 5-second press and the Back long-press.
     */
    private var playerLoaded = false
    /**
     * One private file holds player_url, pairing_rotation, rotation_manual_override,
     * maintenance_until, screen_orientation and maintenance_pin. Writes use apply(), so they are
     * asynchronous.
     */
    private val prefs by lazy { getSharedPreferences("solrenia_prefs", Context.MODE_PRIVATE) }

    // 5-second press: PIN-gated maintenance once paired, re-scan on the default server (hidden admin access)
    private val rescanHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending 5-second action so that ACTION_UP or ACTION_CANCEL can remove it. Letting
     * go early shows nothing.
     */
    private var rescanRunnable: Runnable? = null

    // Periodically calls the page's pollAllZones() from native code, independent
    // of the page's own timers.
    private var pollKickRunnable: Runnable? = null
    /**
     * The same main-thread handler also runs cold-boot retries, the deferred error handling and
     * the delayed watchdog offer, so onDestroy must remove those runnables from it.
     */
    private val pollKickHandler = Handler(Looper.getMainLooper())
    /**
     * Lazily created on the application context. It is exposed to the page as AndroidMediaCache
     * and also builds the offline fallback HTML.
     */
    private val mediaCache by lazy { MediaCacheManager(applicationContext) }

    private lateinit var rotationNormalButton: Button
    private lateinit var rotation90Button: Button
    private lateinit var rotation270Button: Button

    /**
     * At most one server is kept. It is stopped before a replacement starts and again in
     * onDestroy.
     */
    private var remoteServer: RemoteControlServer? = null

    /**
     * Whatever result comes back from the unknown-sources settings screen, the install is tried
     * again. If the permission is still missing, the explanation dialog simply reappears.
     */
    private val unknownSourcesSettingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        installingWatchdog = false
        attemptWatchdogInstall()
    }

    /**
     * Does nothing when the helper yields no intent. Otherwise it shows the permission explanation
     * first or goes straight to the installer.
     */
    private fun attemptWatchdogInstall() {
        val launchIntent = prepareWatchdogInstallIntent(this) ?: return
        // From Android 8 on, installing an app needs the per-app unknown-sources permission. The
        // dialog cannot be dismissed by tapping outside, only with one of its two buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("Un paso más para terminar la instalación")
                .setMessage(
                    "Para terminar de instalar SolreNia hace falta habilitar un permiso del sistema: \"Instalar apps desconocidas\" para esta app.\n\n" +
                    "Tocá \"Ir a Ajustes\", activá el permiso en la pantalla que se abre, y volvé acá con el botón de atrás."
                )
                .setCancelable(false)
                .setPositiveButton("Ir a Ajustes") { _, _ ->
                    installingWatchdog = true
                    // Lock task is left so that the system settings screen can come to the front.
                    // Any exception is swallowed so the flow goes on.
                    try { stopLockTask() } catch (e: Exception) { }
                    unknownSourcesSettingsLauncher.launch(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                    )
                }
                .setNegativeButton("Ahora no", null)
                .show()
            return
        }
        // Set before leaving so that onResume does not hide the system bars while the installer is
        // on top.
        installingWatchdog = true
        try { stopLockTask() } catch (e: Exception) { }
        watchdogInstallLauncher.launch(launchIntent)
    }

    /**
     * True from launching the settings screen or the installer until its result arrives.
     */
    private var installingWatchdog = false

    /**
     * After the installer returns, a one-shot alarm sends a broadcast to the watchdog app's
     * relaunch receiver. The explicit class name means only that receiver gets it.
     */
    private val watchdogInstallLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            val intent = Intent().setClassName(
                "com.solrenia.watchdog",
                "com.solrenia.watchdog.RelaunchReceiver"
            )
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated installs reuse one
            // PendingIntent, so the alarm is replaced, not stacked.
            val pi = PendingIntent.getBroadcast(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Uses elapsed time and wakes the device even when idle. For example, a return at
            // elapsedRealtime 100000 ms fires the broadcast at 105000 ms.
            am.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5_000,
                pi
            )
        } catch (e: Exception) {
        }
        // Cleared even when scheduling the alarm threw, so the system bars can be hidden again.
        installingWatchdog = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before anything else, so a launch during maintenance ends before the layout or
        // player is built.
        if (handleMaintenanceLaunch(intent)) { finish(); return }

        // Detectar la rotación física antes de fijar la orientación de la app.
        // Una corrección manual con los botones de rotación desactiva la detección.
        detectAndApplyAutoRotation()

        // The window stays landscape. Portrait panels are handled by passing a rotation parameter
        // to the page.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        pairingContainer = findViewById(R.id.pairingContainer)
        manualUrlContainer = findViewById(R.id.manualUrlContainer)
        urlInput = findViewById(R.id.urlInput)
        val enterUrlButton = findViewById<Button>(R.id.enterUrlButton)
        val saveUrlButton = findViewById<Button>(R.id.saveUrlButton)
        rotationNormalButton = findViewById(R.id.rotationNormalButton)
        rotation90Button = findViewById(R.id.rotation90Button)
        rotation270Button = findViewById(R.id.rotation270Button)

        enterUrlButton.setOnClickListener {
            manualUrlContainer.visibility =
                if (manualUrlContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        saveUrlButton.setOnClickListener {
            var url = urlInput.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "Dirección inválida", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
            if (!url.contains("token=")) url = url.trimEnd('/') + "/player"
            // Cleared so that a failure of this URL takes the offline and retry path, not the jump
            // back to pairing.
            usingDefaultServer = false
            savePlayerUrl(url)
            // The saved URL never carries the rotation. It is added only at load time.
            loadPlayer(withRotation(url))
        }

        rotationNormalButton.setOnClickListener { setPairingRotation(0) }
        rotation90Button.setOnClickListener { setPairingRotation(90) }
        rotation270Button.setOnClickListener { setPairingRotation(270) }
        // Colours the buttons from the rotation that auto-detection may have just saved.
        updateRotationButtonsUi()

        // Loaded with the current rotation appended. A blank saved value counts as no URL.
        val savedUrl = prefs.getString("player_url", null)
        if (!savedUrl.isNullOrBlank()) {
            loadPlayer(withRotation(savedUrl))
        } else {
            // Sin URL guardada → no mostrar la pantalla de vinculación; ir directo al
            // servidor por defecto. Si falla, la vista cae a vinculación (onReceivedError).
            usingDefaultServer = true
            loadPlayer(withRotation(DEFAULT_SERVER_URL))
        }

        // Offer the watchdog install a few seconds after start.
        pollKickHandler.postDelayed({ attemptWatchdogInstall() }, 3_000L)
    }

    /**
     * Only the URL without the rotation parameter should be passed here. Callers strip or never
     * add it.
     */
    private fun savePlayerUrl(url: String) {
        prefs.edit().putString("player_url", url).apply()
    }

    /** True while the player is loaded from the default public server URL. */
    private var usingDefaultServer = false

    /** Saves the page rotation (0 / 90 / 270) derived from the panel dimensions:
     *  a portrait panel gets 90 or 270 depending on the display rotation, a landscape
     *  panel gets 0. Skipped once the operator has chosen a rotation manually. */
    private fun detectAndApplyAutoRotation() {
        // A manual choice made with the rotation buttons turns this detection off for good.
        if (prefs.getBoolean("rotation_manual_override", false)) return
        try {
            @Suppress("DEPRECATION")
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            val metrics = android.util.DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            // Uses the real display size, bars included. For example, 1080x1920 at display
            // rotation 0 gives 90, at any other rotation gives 270, and 1920x1080 gives 0.
            val portraitModePanel = metrics.widthPixels < metrics.heightPixels
            val deg = if (portraitModePanel) {
                if (wm.defaultDisplay.rotation == 0) 90 else 270
            } else 0
            // Saved before the first withRotation call in onCreate reads it.
            prefs.edit().putInt("pairing_rotation", deg).apply()
            RemoteLogBuffer.add("MainActivity", "Rotación auto-detectada: $deg° (w=${metrics.widthPixels} h=${metrics.heightPixels})")
        } catch (e: Exception) {
            // Keep whatever was saved previously on failure.
            RemoteLogBuffer.add("MainActivity", "No se pudo auto-detectar la rotación: ${e.message}")
        }
    }

    private fun withRotation(url: String): String {
        val deg = prefs.getInt("pairing_rotation", 0)
        if (deg != 90 && deg != 270) return url
        return url + (if (url.contains("?")) "&" else "?") + "rotation=$deg"
    }

    private fun setPairingRotation(deg: Int) {
        // Marcar que el operador corrigió la rotación a mano → no se vuelve a auto-detectar.
        prefs.edit().putInt("pairing_rotation", deg).putBoolean("rotation_manual_override", true).apply()
        // When paired to a saved server, nothing reloads here. The new value applies at the next
        // loadPlayer.
        updateRotationButtonsUi()
        // While on the default server, reload so the new rotation applies at once.
        if (usingDefaultServer) {
            val saved = prefs.getString("player_url", null)
            // A missing saved URL falls back to the default server.
            loadPlayer(withRotation(saved ?: DEFAULT_SERVER_URL))
        }
    }

    /**
     * Highlights only the button that matches the saved value. A value other than 0, 90 or 270
     * highlights none.
     */
    private fun updateRotationButtonsUi() {
        val deg = prefs.getInt("pairing_rotation", 0)
        val active = Color.parseColor("#F59E0B")
        val inactive = Color.parseColor("#334155")
        rotationNormalButton.setBackgroundColor(if (deg == 0) active else inactive)
        rotation90Button.setBackgroundColor(if (deg == 90) active else inactive)
        rotation270Button.setBackgroundColor(if (deg == 270) active else inactive)
    }

    /**
     * Runs on every load: at start, after a manual save, after a rotation change and after falling
     * back to the default server. Each call replaces the clients, registers the JS bridge again
     * and restarts the remote server.
     */
    private fun loadPlayer(url: String) {
        playerLoaded = true
        pairingContainer.visibility = View.GONE
        webView.visibility = View.VISIBLE

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Allows media to start without a tap, which an unattended screen needs.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Default cache policy: cached responses are used when valid.
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        mediaCache.start()
        // Registered before loadUrl, so the page can use AndroidMediaCache on this load.
        webView.addJavascriptInterface(mediaCache, "AndroidMediaCache")

        // Responses are cached under uploads_cache in the app's cache directory.
        webView.webViewClient = object : CachingWebViewClient(File(cacheDir, "uploads_cache")) {
            override fun onPageFinished(view: WebView, finishedUrl: String) {
                super.onPageFinished(view, finishedUrl)
                RemoteLogBuffer.add("MainActivity", "onPageFinished: $finishedUrl")
                // A loaded URL carrying a token becomes the saved player_url, without the
                // rotation parameter that withRotation adds at each load.
                val urlToken = Uri.parse(finishedUrl).getQueryParameter("token")
                val currentSavedUrl = prefs.getString("player_url", null)
                val unrotatedUrl = finishedUrl.replace(Regex("(?<=[?&])rotation=\\d+&?"), "").trimEnd('?', '&')
                // Comparing with the saved value avoids rewriting the preference and restarting
                // the server on every reload of the same page.
                if (urlToken != null && unrotatedUrl != currentSavedUrl) {
                    savePlayerUrl(unrotatedUrl)
                    startRemoteControlServer(unrotatedUrl)
                }
                // A page with a token counts as a working load: reset fallback and retry state.
                if (urlToken != null) {
                    usingDefaultServer = false
                    showingOfflineFallback = false
                    staleUrlFailureCount = 0
                    // A pending retry is no longer needed once a tokened page has loaded.
                    coldBootRetryRunnable?.let { pollKickHandler.removeCallbacks(it) }
                    coldBootRetryRunnable = null
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Failures of images, scripts or media inside the page are ignored. Only the page
                // itself counts.
                if (!request.isForMainFrame) return
                RemoteLogBuffer.add("MainActivity", "onReceivedError url=${request.url} code=${error.errorCode} desc=${error.description} usingDefaultServer=$usingDefaultServer")
                // A first-run failure of the default server leaves the player and lock task and
                // shows the pairing screen.
                if (usingDefaultServer) {
                    // The default server is unreachable: show manual pairing instead.
                    usingDefaultServer = false
                    playerLoaded = false
                    try { stopLockTask() } catch (e: Exception) { }
                    webView.visibility = View.GONE
                    pairingContainer.visibility = View.VISIBLE
                    Toast.makeText(this@MainActivity, "No se pudo conectar al servidor automáticamente, configuralo manualmente", Toast.LENGTH_LONG).show()
                    return
                }

                // Saved URL failed: show the offline fallback (if anything is cached)
                // and retry later. With nothing cached, after MAX_STALE_URL_RETRIES
                // failures the saved URL is dropped and the default server is loaded.
                val failedUrl = request.url.toString()
                // Runs on a later pass of the main looper, after this callback returns.
                pollKickHandler.post {
                    // Failures are counted only while nothing is cached. With a cache, the
                    // fallback page is shown and retries go on forever. With nothing cached, one
                    // failure every 15 s means the tenth failure, about 135 s after the first,
                    // drops the saved URL.
                    if (mediaCache.buildOfflineFallbackHtml() == null) {
                        staleUrlFailureCount++
                        if (staleUrlFailureCount >= MAX_STALE_URL_RETRIES) {
                            RemoteLogBuffer.add("MainActivity", "player_url guardado nunca funcionó (sin caché) tras $staleUrlFailureCount intentos -- volviendo sola al servidor por defecto")
                            staleUrlFailureCount = 0
                            coldBootRetryRunnable?.let { pollKickHandler.removeCallbacks(it) }
                            coldBootRetryRunnable = null
                            prefs.edit().remove("player_url").apply()
                            usingDefaultServer = true
                            loadPlayer(withRotation(DEFAULT_SERVER_URL))
                            return@post
                        }
                    }
                    // The retry is scheduled even when the fallback is already showing, so the
                    // real URL is tried again.
                    showOfflineFallbackIfNeeded()
                    scheduleColdBootRetry(failedUrl)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Transparent 1x1 poster instead of the default video placeholder.
            override fun getDefaultVideoPoster(): Bitmap? {
                // A 1x1 transparent bitmap, so videos show nothing before their first frame.
                val poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                poster.eraseColor(Color.TRANSPARENT)
                return poster
            }
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("PlayerJS", "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
                RemoteLogBuffer.add("PlayerJS", consoleMessage.message())
                // Returning true marks the message as handled. It is mirrored to logcat and to the
                // remote log buffer.
                return true
            }
        }
        webView.loadUrl(url)

        // Given the rotated URL. Only the token and the scheme and authority are read from it, so
        // the extra parameter does no harm.
        startRemoteControlServer(url)
        // Starts only once for the life of the activity, because of the null guard.
        startPollKick()
    }

    // Set while the offline fallback page is shown, so a failure it already covers doesn't reload it.
    // Cleared when a retry navigates away from it.
    private var showingOfflineFallback = false

    // Consecutive main-frame failures of the saved URL while nothing is cached.
    // Reset on any load with a token.
    private var staleUrlFailureCount = 0

    companion object {
        private const val DEFAULT_SERVER_URL = "https://player-server.example/player"
        /**
         * Consecutive failures with nothing cached before the saved URL is dropped.
         */
        private const val MAX_STALE_URL_RETRIES = 10
    }

    /** Shows the offline page built from cached media
     *  (`MediaCacheManager.buildOfflineFallbackHtml`), served from the local origin. */
    private fun showOfflineFallbackIfNeeded() {
        // Keeps a repeat failure from reloading a fallback page that is already on screen.
        if (showingOfflineFallback) return
        val html = mediaCache.buildOfflineFallbackHtml()
        if (html == null) {
            RemoteLogBuffer.add("MainActivity", "showOfflineFallbackIfNeeded: nada cacheado todavía, no hay respaldo que mostrar")
            return
        }
        showingOfflineFallback = true
        RemoteLogBuffer.add("MainActivity", "showOfflineFallbackIfNeeded: mostrando respaldo offline")
        // Loaded with the local loopback base URL, so relative URLs in the generated HTML resolve
        // against that local origin.
        webView.loadDataWithBaseURL("http://127.0.0.1:8778/", html, "text/html", "UTF-8", null)
    }

    // Pending retry of the failed URL.
    private var coldBootRetryRunnable: Runnable? = null

    /**
     * Keeps at most one retry pending, so failures that arrive while one waits do not stack. The
     * URL is captured when it is scheduled.
     */
    private fun scheduleColdBootRetry(url: String) {
        if (coldBootRetryRunnable != null) return
        coldBootRetryRunnable = Runnable {
            // Cleared before loading, so a failure of this retry can schedule the next one and
            // show the fallback again.
            coldBootRetryRunnable = null
            showingOfflineFallback = false
            webView.loadUrl(url)
        }
        pollKickHandler.postDelayed(coldBootRetryRunnable!!, 15_000)
    }

    /**
     * The guard means only one repeating runnable ever exists.
     */
    private fun startPollKick() {
        if (pollKickRunnable != null) return
        pollKickRunnable = object : Runnable {
            override fun run() {
                // The typeof check makes this a no-op on pages without pollAllZones, such as the
                // offline fallback. The JS result is ignored.
                webView.evaluateJavascript(
                    "if (typeof pollAllZones === 'function') { pollAllZones(); }",
                    null
                )
                pollKickHandler.postDelayed(this, 12_000)
            }
        }
        pollKickHandler.postDelayed(pollKickRunnable!!, 12_000)
    }

    /**
     * Refreshes the screen config on every call, even with no token. The server itself starts only
     * for tokened URLs.
     */
    private fun startRemoteControlServer(url: String) {
        // Refresh the cached screen config (orientation + maintenance PIN). Best-effort, async.
        refreshScreenConfig()

        val token = Uri.parse(url).getQueryParameter("token") ?: return
        val baseUrl = Uri.parse(url).let { "${it.scheme}://${it.authority}" }
        remoteServer?.stop()
        try {
            // Failures to build or start the server are logged, and the player keeps running
            // without it.
            val server = RemoteControlServer(applicationContext, token, baseUrl, webView, mediaCache)
            server.start()
            remoteServer = server
        } catch (e: Exception) {
            Log.w("MainActivity", "No se pudo iniciar RemoteControlServer: ${e.message}")
        }
    }

    override fun onDestroy() {
        // Removes the repeating poll and any pending retry so that neither runs after the activity
        // is gone.
        pollKickRunnable?.let { pollKickHandler.removeCallbacks(it) }
        coldBootRetryRunnable?.let { pollKickHandler.removeCallbacks(it) }
        remoteServer?.stop()
        mediaCache.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Keep the system bars visible while the watchdog install flow is in progress.
        if (playerLoaded && !installingWatchdog) hideSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again when focus comes back, for example after a dialog closes or after
        // the bars were swiped into view.
        if (hasFocus && playerLoaded) hideSystemBars()
    }

    private fun hideSystemBars() {
        // Lets content draw behind the bars. A swipe shows them only for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // --- Hidden admin access: 5-second press on the player, PIN-gated once paired --
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // This sees every touch before the WebView does, and the event is always passed on.
        // Holding 5 s opens the rescan path on the default server and the PIN dialog otherwise.
        if (playerLoaded) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    rescanRunnable = Runnable { if (usingDefaultServer) showRescanDialog() else showMaintenanceDialog() }
                    rescanHandler.postDelayed(rescanRunnable!!, 5000)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    rescanRunnable?.let { rescanHandler.removeCallbacks(it) }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /** Back key held down: operator entry into maintenance (PIN-gated). */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the long press, so Back does not also act as a normal Back.
        if (keyCode == KeyEvent.KEYCODE_BACK && playerLoaded) {
            showMaintenanceDialog()
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    // --- Maintenance mode ---------------------------------------------------------
    private fun maintenanceActive(): Boolean =
        System.currentTimeMillis() < prefs.getLong("maintenance_until", 0L)

    /**
     * Launching from the launcher ends any maintenance window and returns false.
     * While maintenance is active, any other launch returns true (the caller finishes
     * or backgrounds the activity); a HOME launch also hands over to another home app.
     */
    private fun handleMaintenanceLaunch(i: Intent?): Boolean {
        val fromLauncher = i?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
        if (fromLauncher) {
            prefs.edit().remove("maintenance_until").apply()
            return false
        }
        // A missing key reads as 0, which means inactive. For example, if maintenance_until is now
        // plus 30 min, a HOME launch within that window returns true and opens the other home app.
        if (!maintenanceActive()) return false
        if (i?.hasCategory(Intent.CATEGORY_HOME) == true) openOtherHome()
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest launch.
        setIntent(intent)
        // The activity is already running here, so it goes to the background instead of finishing.
        if (handleMaintenanceLaunch(intent)) moveTaskToBack(true)
    }

    private fun startMaintenance(minutes: Long) {
        // Minutes are turned into an absolute time. For example, 30 gives now plus 1,800,000 ms.
        prefs.edit().putLong("maintenance_until", System.currentTimeMillis() + minutes * 60_000).apply()
        RemoteLogBuffer.add("MainActivity", "Modo mantenimiento por $minutes min")
    }

    /**
     * Starts the first HOME activity that belongs to another package, in a new task.
     */
    private fun openOtherHome() {
        // Picks the first match in the order the package manager returns, skipping this app.
        try {
            val homeSpec = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val others = packageManager.queryIntentActivities(homeSpec, 0)
                .firstOrNull { it.activityInfo.packageName != packageName }
            if (others != null) {
                startActivity(
                    Intent(homeSpec)
                        .setClassName(others.activityInfo.packageName, others.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            }
        } catch (e: Exception) {
            RemoteLogBuffer.add("MainActivity", "openOtherHome: ${e.message}")
        }
        // Fallback: no other HOME found → open Android Settings.
        openSystemSettings()
    }

    private fun openSystemSettings() {
        try {
            startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo abrir Ajustes", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the value cached by refreshScreenConfig. It defaults to landscape before any
     * successful fetch.
     */
    private fun screenIsPortrait() =
        prefs.getString("screen_orientation", "landscape") == "portrait"

    /**
     * Number of open admin dialogs. While one is open on a portrait screen the
     * activity switches to sensor portrait; landscape is restored once all are closed.
     */

    private var dialogDepth = 0

    private fun dialogOpened() {
        dialogDepth++
        if (screenIsPortrait()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    /**
     * Never goes below zero, so an extra dismiss cannot leave a negative count that blocks the
     * landscape restore.
     */
    private fun dialogClosed() {
        dialogDepth = (dialogDepth - 1).coerceAtLeast(0)
        // Debounce the restore: between two stacked dialogs depth briefly hits 0, so
        // only restore landscape if no other dialog opened within that window.
        rescanHandler.postDelayed({
            if (dialogDepth == 0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }, 500)
    }

    /** Builds + shows a dialog, tracking it for the orientation handling above. */
    private fun showRotated(builder: AlertDialog.Builder): AlertDialog {
        // The listeners are attached before show, so the opening is counted.
        val dialog = builder.create()
        dialog.setOnShowListener { dialogOpened() }
        dialog.setOnDismissListener { dialogClosed() }
        dialog.show()
        return dialog
    }

    /**
     * Fetch the current screen config (orientation + maintenance PIN) from the server and
     * cache it. Best-effort in the background; the cached value is used when offline.
     */
    private fun refreshScreenConfig() {
        // Runs on a background thread because it does network I/O. It returns quietly when no
        // saved URL or token exists.
        Thread {
            try {
                val url = prefs.getString("player_url", null) ?: return@Thread
                val uri = Uri.parse(url)
                val token = uri.getQueryParameter("token") ?: return@Thread
                val endpoint = "${uri.scheme}://${uri.authority}/api/screens/player/setup"
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                // The screen token is sent as a header, not in the query string.
                conn.setRequestProperty("X-Screen-Token", token)
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                try {
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    val screen = JSONObject(json).optJSONObject("screen") ?: return@Thread
                    // A missing orientation is stored as landscape and a missing PIN as blank.
                    // Both then take effect the next time they are read.
                    prefs.edit()
                        .putString("screen_orientation", screen.optString("orientation", "landscape"))
                        .putString("maintenance_pin", screen.optString("maintenance_pin", ""))
                        .apply()
                } finally { conn.disconnect() }
            } catch (_: Exception) { /* offline — keep last cached config */ }
        }.start()
    }

    // --- Maintenance entry: operator long-presses Back, asks for the PIN -----------
    private fun showMaintenanceDialog() {
        // Numeric, masked input capped at 8 digits.
        val pinInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
            filters = arrayOf(InputFilter.LengthFilter(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Mantenimiento")
            .setMessage("Escribí el PIN para salir de SolreNia. Se abre el menú de salida.")
            .setView(pinInput)
            .setPositiveButton("Entrar") { _, _ -> verifyPinThen(pinInput.text.toString().trim()) }
            .setNegativeButton(R.string.cancel, null)
        showRotated(dialog)
        // Focus is requested so the number keyboard can come up at once.
        pinInput.requestFocus()
    }

    private fun verifyPinThen(entered: String) {
        Thread {
            // Try the live fetch on every attempt and cache the result. Only fall
            // back to the cached PIN when offline. A blank PIN means "0000".
            var pin: String? = prefs.getString("maintenance_pin", null)
            try {
                val url = prefs.getString("player_url", null)
                val uri = Uri.parse(url ?: "")
                val token = uri.getQueryParameter("token")
                if (token != null) {
                    val endpoint = "${uri.scheme}://${uri.authority}/api/screens/player/setup"
                    val conn = URL(endpoint).openConnection() as HttpURLConnection
                    conn.setRequestProperty("X-Screen-Token", token)
                    conn.connectTimeout = 6000
                    conn.readTimeout = 6000
                    try {
                        val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                        val screen = JSONObject(jsonStr).optJSONObject("screen")
                        // A response without "screen" stores a blank PIN, which then accepts
                        // "0000".
                        pin = screen?.optString("maintenance_pin", "") ?: ""
                        prefs.edit().putString("maintenance_pin", pin).apply()
                    } finally { conn.disconnect() }
                }
            } catch (_: Exception) {
                RemoteLogBuffer.add("MainActivity", "PIN: sin conexión, uso el último conocido")
            }
            val expected = pin ?: ""
            // For example, a blank expected PIN accepts only "0000", while an expected "4821"
            // needs an exact match. A failed fetch or HTTP error falls through to the cached
            // value.
            val valid = if (expected.isBlank()) entered == "0000" else entered == expected
            // Dialogs and toasts must be shown on the UI thread.
            runOnUiThread {
                if (valid) showMaintenanceMenu() else Toast.makeText(this, "PIN incorrecto", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    private fun showMaintenanceMenu() {
        val options = arrayOf<CharSequence>(
            "Ir al inicio de Android (30 min)",
            "Abrir Ajustes de Android (30 min)",
            "Vincular a otro servidor",
            "Cancelar"
        )
        val dialog = AlertDialog.Builder(this)
            .setTitle("Mantenimiento")
            .setItems(options) { _, which ->
                when (which) {
                    // The maintenance window is set before leaving, so a HOME launch that reaches
                    // this activity during those 30 minutes hands over to another home app
                    // instead.
                    0 -> { startMaintenance(30); openOtherHome() }
                    1 -> { startMaintenance(30); openSystemSettings() }
                    // On a saved server this asks for confirmation before the pairing is cleared.
                    2 -> showRescanDialog()
                    else -> Unit // Cancel
                }
            }
        showRotated(dialog)
    }

    private fun showRescanDialog() {
        // On the default server there is no pairing to reset: show manual pairing directly.
        if (usingDefaultServer) {
            // On the default server there is nothing to forget. The player is hidden and the
            // manual URL box is opened straight away.
            try { stopLockTask() } catch (e: Exception) { }
            playerLoaded = false
            webView.visibility = View.GONE
            pairingContainer.visibility = View.VISIBLE
            manualUrlContainer.visibility = View.VISIBLE
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.rescan_title)
            .setMessage(R.string.rescan_message)
            .setPositiveButton(R.string.rescan_confirm) { _, _ ->
                try { stopLockTask() } catch (e: Exception) { }
                // With player_url removed, the recreated activity finds no saved URL and loads the
                // default server.
                prefs.edit().remove("player_url").apply()
                playerLoaded = false
                recreate()
            }
            .setNegativeButton(R.string.cancel, null)
        showRotated(dialog)
    }

}
