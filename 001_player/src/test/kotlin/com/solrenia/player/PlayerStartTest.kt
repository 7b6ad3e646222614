package com.solrenia.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.WebView
import com.solrenia.player.databinding.ActivityMainBinding
import com.solrenia.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerStartTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("solrenia_prefs", 0)
    private val backend = BackendStub()
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        backend.close()
    }

    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { controller = it }.setup().get()
    }

    @Test
    fun launcherStartLoadsTheSavedUrlWithRotationKeepsScreenOnInLandscape() {
        val url = backend.playerUrl("tok1")
        prefs.edit().putString("player_url", url).commit()

        val activity = launch()

        // Robolectric's panel is portrait-shaped at rotation 0: auto-detected as 90.
        assertEquals("$url&rotation=90", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun bindingInflatesActivityMainAndBindsItsViews() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(app))

        assertSame(binding.root, binding.rootFrame)
        assertEquals(R.id.webView, binding.webView.id)
        assertSame(binding.manualUrlContainer, binding.urlInput.parent)
        assertEquals(app.getString(R.string.rotation_270), binding.rotation270Button.text.toString())
    }
}
