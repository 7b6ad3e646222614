/*
 * Drives MainActivity through PlayerTest's helpers and checks what a user or installer sees. It
 * covers which URL the WebView loads and with what rotation parameter, and the keep-screen-on flag
 * and orientation. It also covers the pairing views shown when the default server fails or a long
 * press asks for them, the manual URL form and the rotation buttons. The last area is the watchdog
 * install, which runs through the settings screen, the package installer and an alarm. Loaded URLs
 * are read from the WebView's shadow, so no page is actually fetched.
 */
package com.solrenia.player

import android.app.AlarmManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.solrenia.player.databinding.ActivityMainBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PlayerTest() {

    /**
     * performClick runs the view's listeners at once on the test thread.
     */
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * True only for VISIBLE: both INVISIBLE and GONE count as hidden.
     */
    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun launcherStartLoadsTheSavedUrlWithRotationKeepsScreenOnInLandscape() {
        val url = backend.playerUrl("tok1")
        // commit writes the preference synchronously, before the activity starts and reads it.
        prefs.edit().putString("player_url", url).commit()

        launch()

        // Robolectric's panel is portrait-shaped at rotation 0: auto-detected as 90.
        assertEquals("$url&rotation=90", loadedUrl)
        // Masks the window's flags, so any nonzero result means keep-screen-on is set.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // The finished page keeps the URL it was loaded with; the saved one stays without rotation.
        client.onPageFinished(webView, "$url&rotation=90")
        // Destroying and launching again restarts the player. The reloaded URL carries the suffix
        // exactly once, so the stored value cannot be the rotated URL from onPageFinished.
        destroy()
        launch()
        assertEquals("$url&rotation=90", loadedUrl)
    }

    @Test
    fun bindingInflatesActivityMainAndBindsItsViews() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(app))

        // This layout's root view is rootFrame itself, and urlInput sits directly inside
        // manualUrlContainer.
        assertSame(binding.root, binding.rootFrame)
        assertEquals(R.id.webView, binding.webView.id)
        assertSame(binding.manualUrlContainer, binding.urlInput.parent)
        assertEquals(app.getString(R.string.rotation_270), binding.rotation270Button.text.toString())
    }

    @Test
    fun defaultServerUnreachableShowsPairingAndToast() {
        launch()
        // With nothing saved, the default server loads. The rotation is joined with '?' because
        // DEFAULT_URL has no query.
        assertEquals("$DEFAULT_URL?rotation=90", loadedUrl)

        // A failed subresource (mainFrame false) leaves the WebView shown. Only a main-frame
        // failure switches to pairing.
        failLoad("$DEFAULT_URL/app.js", mainFrame = false)
        assertTrue(visible(R.id.webView))

        failLoad(DEFAULT_URL)
        assertFalse(visible(R.id.webView))
        assertTrue(visible(R.id.pairingContainer))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo conectar al servidor"))
    }

    @Test
    fun manualPairingCompletesTheUrlSavesAndLoadsIt() {
        launch()
        click(R.id.enterUrlButton)
        assertTrue(visible(R.id.manualUrlContainer))

        val input = activity.findViewById<EditText>(R.id.urlInput)
        // Whitespace-only input is refused with a toast, and the loaded URL stays the same.
        input.setText("  ")
        click(R.id.saveUrlButton)
        assertEquals("Dirección inválida", ShadowToast.getTextOfLatestToast())
        assertEquals("$DEFAULT_URL?rotation=90", loadedUrl)

        input.setText("10.0.0.5:8080/")
        click(R.id.saveUrlButton)
        assertEquals("http://10.0.0.5:8080/player", prefs.getString("player_url", null))
        assertEquals("http://10.0.0.5:8080/player?rotation=90", loadedUrl)

        // A full URL with a scheme and a path is saved unchanged.
        input.setText("https://signage.test/player?token=abc")
        click(R.id.saveUrlButton)
        assertEquals("https://signage.test/player?token=abc", prefs.getString("player_url", null))

        // The enter button toggles the form, so a second click hides it again.
        click(R.id.enterUrlButton)
        assertFalse(visible(R.id.manualUrlContainer))
    }

    /**
     * The land qualifier makes the panel landscape, so no rotation parameter is added and
     * pairing_rotation is stored as 0.
     */
    @Test
    @Config(qualifiers = "land")
    fun landscapePanelGetsNoRotation() {
        launch()

        assertEquals(DEFAULT_URL, loadedUrl)
        assertEquals(0, prefs.getInt("pairing_rotation", -1))
    }

    @Test
    fun rotatedPortraitPanelIsDetectedAs270() {
        // Display rotation 180 on the portrait-shaped panel turns the detected value from 90 into
        // 270.
        shadowOf(app.getSystemService(WindowManager::class.java).defaultDisplay).setRotation(Surface.ROTATION_180)

        launch()

        assertEquals("$DEFAULT_URL?rotation=270", loadedUrl)
    }

    @Test
    fun rotationButtonSavesTheChoiceMarksItAndEndsAutoDetection() {
        launch()
        click(R.id.rotation270Button)

        assertEquals("$DEFAULT_URL?rotation=270", loadedUrl)
        // The chosen button takes the highlight color, and the other rotation buttons keep the
        // plain one.
        assertEquals(0xFFF59E0B.toInt(), (activity.findViewById<Button>(R.id.rotation270Button).background as ColorDrawable).color)
        assertEquals(0xFF334155.toInt(), (activity.findViewById<Button>(R.id.rotation90Button).background as ColorDrawable).color)

        // After a restart the saved choice wins over auto-detection, which would give 90 here.
        destroy()
        launch()
        assertEquals("$DEFAULT_URL?rotation=270", loadedUrl)
    }

    @Test
    fun watchdogInstallAsksForUnknownSourcesThenInstallsAndArmsItsAlarm() {
        // FileProvider keeps each authority's roots in a static cache: forget an earlier test's cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The install prompt is read only after three seconds of main-looper time. Its positive
        // button leads to the unknown-sources settings because installs are not yet allowed.
        launch()
        idle(3)
        val dialog = latestDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        assertEquals("package:com.solrenia.player", settings.intent.dataString)

        // Granting the permission before the settings result comes back lets the activity go on to
        // the installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings.intent, 0, null)
        val install = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, install.intent.action)
        assertEquals("application/vnd.android.package-archive", install.intent.type)
        assertEquals("com.solrenia.player.fileprovider", install.intent.data!!.authority)
        assertTrue(install.intent.data!!.path!!.endsWith("/solrenia-watchdog.apk"))
        // The APK is written to cacheDir and handed over as a content URI through the FileProvider
        // authority.
        assertTrue(File(app.cacheDir, "solrenia-watchdog.apk").length() > 100)

        // Returning from the installer arms an alarm whose PendingIntent targets the watchdog's
        // RelaunchReceiver.
        shadowOf(activity).receiveResult(install.intent, 0, null)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals("com.solrenia.watchdog.RelaunchReceiver", shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    /**
     * A long press: DOWN, then the given seconds of main-looper time, then UP at the same point.
     */
    private fun press(seconds: Long) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(seconds)
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun fiveSecondPressOnDefaultServerShowsManualPairing() {
        launch()
        // Four seconds is under the threshold, so the WebView stays. Five opens pairing with the
        // manual form already shown.
        press(4)
        assertTrue(visible(R.id.webView))

        press(5)
        assertTrue(visible(R.id.pairingContainer))
        assertTrue(visible(R.id.manualUrlContainer))
    }

    @Test
    fun fiveSecondPressOnPairedPlayerAsksThePinThenConfirmsAndDropsThePairing() {
        // pair saves a URL with PIN 1357. The first confirm is made with the field left empty; it
        // is refused and the pairing is kept.
        val url = pair()
        press(5)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast() == "PIN incorrecto" }
        assertEquals(url, prefs.getString("player_url", null))

        press(5)
        (latestDialog().currentFocus as EditText).setText("1357")
        // The correct PIN is checked off the main thread, so the menu list is awaited rather than
        // read at once.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { latestDialog().listView != null }
        // Menu entry 2 asks for confirmation. Confirming drops player_url and falls back to the
        // default server.
        latestDialog().listView.performItemClick(null, 2, 2)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertNull(prefs.getString("player_url", null))
        assertEquals("$DEFAULT_URL?rotation=90", loadedUrl)
    }
}
