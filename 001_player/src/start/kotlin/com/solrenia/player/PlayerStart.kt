/*
 * Runs the player end to end in a single Robolectric test. It gives BackendStub a screen and a
 * queued status command, then starts MainActivity from the package's own launch intent. It pairs
 * by typing the backend's host into the manual URL box. It then has the page finish at the
 * screen's player URL, which starts the player polling. The printed lines trace each step, ending
 * with the posted command result, the saved preferences and every request the backend received.
 */
package com.solrenia.player

import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.solrenia.stubs.BackendStub
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the player under Robolectric from its manifest's LAUNCHER intent, paired with the
 * backend stand-in, plays the page's load and prints what the player did. See README.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerStart {

    @Test
    fun start(): Unit = BackendStub().use { backend ->
        val app = RuntimeEnvironment.getApplication()
        // The screen and the command are set up before launch, so the first poll after
        // onPageFinished already finds cmd-1 waiting.
        backend.screens["screen-1"] = BackendStub.Screen("landscape", "2468")
        backend.queueCommand("cmd-1", "status")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Backend stand-in on ${backend.baseUrl}")
        println("Launching ${launch.component!!.flattenToShortString()} (${launch.categories})")

        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        println("No pairing saved: the player loaded ${shadowOf(webView).lastLoadedUrl}")

        // Only host and port are typed. The player adds the scheme and the path itself, as
        // manualPairingCompletesTheUrlSavesAndLoadsIt shows.
        controller.get().findViewById<EditText>(R.id.urlInput).setText(backend.baseUrl.removePrefix("http://"))
        controller.get().findViewById<Button>(R.id.saveUrlButton).performClick()
        println("Paired by hand with ${backend.baseUrl.removePrefix("http://")}: loaded ${shadowOf(webView).lastLoadedUrl}")
        val url = backend.playerUrl("screen-1")
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, url)
        println("The page finished at $url (client: ${client.javaClass.superclass.simpleName}); the player now polls the backend")

        // The poll and its answer run on the player's own threads, so this waits up to 20 seconds
        // for the posted result.
        val result = backend.results.poll(20, TimeUnit.SECONDS)
        println("Command cmd-1 (status) answered: $result")
        // Runs any tasks posted to the main looper before the saved preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        val prefs = app.getSharedPreferences("solrenia_prefs", 0)
        println("Saved: player_url=${prefs.getString("player_url", null)}, orientation=${prefs.getString("screen_orientation", null)}")
        backend.requests.forEach { println("Backend saw ${it.method} ${it.path}") }
        controller.destroy()
    }
}
