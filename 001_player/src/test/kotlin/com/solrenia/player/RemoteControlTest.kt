/*
 * Tests the remote control that the player starts once it is paired. BackendStub queues commands,
 * and the player polls pending-commands with its screen token and app version in the headers. It
 * runs each action and posts a JSON result, which nextResult reads back. The commands cover
 * reload, cache clearing, status, screenshot, logs and app update, with the installer's answer
 * handled by UpdateResultReceiver. The maintenance PIN is checked against the backend and kept in
 * preferences. It guards a menu that opens settings or another home app for a limited time, and a
 * launcher relaunch ends that time.
 */
package com.solrenia.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.solrenia.stubs.BackendStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest : PlayerTest() {

    @Test
    fun pageFinishedWithTokenSavesItStartsRemoteControlAndRefreshesScreenConfig() {
        val url = pair(orientation = "portrait", pin = "2468")

        assertEquals(url, prefs.getString("player_url", null))
        // The PIN and the orientation arrive from the backend on another thread, so they are
        // awaited, not read at once.
        await { prefs.getString("maintenance_pin", null) == "2468" }
        assertEquals("portrait", prefs.getString("screen_orientation", null))
        await { backend.requests.any { it.path == "/api/screens/player/pending-commands" } }
        val poll = backend.requests.first { it.path == "/api/screens/player/pending-commands" }
        assertEquals("tok1", poll.headers["x-screen-token"])
        // The version headers carry the app's version code and version name as strings.
        assertEquals("1", poll.headers["x-app-version-code"])
        assertEquals("1.0", poll.headers["x-app-version-name"])
    }

    /** Waits for the next result the player posts back and returns it, checked against [commandId]. */
    private fun nextResult(commandId: String): JSONObject {
        var posted: String? = null
        // poll returns null until a result is there, so await retries and keeps the first one that
        // arrives.
        await { backend.results.poll()?.also { posted = it } != null }
        val payload = JSONObject(posted!!)
        assertEquals(commandId, payload.getString("command_id"))
        // The top-level ok must agree with the ok inside the result.
        assertEquals(payload.getBoolean("ok"), payload.getJSONObject("result").getBoolean("ok"))
        return payload.getJSONObject("result")
    }

    /** Queues one command for the paired player and returns the result it posts back. */
    private fun command(action: String): JSONObject {
        // Queued before pairing, so the player's first poll already finds it.
        backend.queueCommand("c1", action)
        pair()
        return nextResult("c1")
    }

    private val mediaDir get() = File(app.cacheDir, "media_cache")

    @Test
    fun restartPlayerReloadsThePage() {
        assertTrue(command("restart_player").getBoolean("ok"))
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun clearCacheCountsWhatItDeleted() {
        mediaDir.mkdirs()
        File(mediaDir, "m1").writeText("x")
        // Both files count: clear_cache reports 2 deleted and leaves the directory empty.
        File(mediaDir, "m1.source").writeText("y")

        assertEquals(2, command("clear_cache").getInt("deleted"))
        assertEquals(0, mediaDir.list()!!.size)
    }

    @Test
    fun rebootAndUnknownActionsAreRefused() {
        assertTrue(command("reboot").getString("error").startsWith("Reiniciar el dispositivo no está disponible"))
        backend.queueCommand("c2", "dance")
        assertEquals("Acción desconocida: dance", nextResult("c2").getString("error"))
    }

    @Test
    fun statusReportsDiskRamAndCachedShareOfThePlaylist() {
        // Three playlist items with only m1 cached give cache_pct 33.
        backend.playlist += listOf("m1" to "image", "m2" to "video", "m3" to "image")
        mediaDir.mkdirs()
        File(mediaDir, "m1").writeText("x")
        // A .part file is not counted as cached, so cache_files stays 1.
        File(mediaDir, "m2.part").writeText("x")

        pair()
        // cache_total comes out as 3, the size of the backend's playlist, not the single item
        // saved here.
        mediaCache.saveLastPlaylist("""[{"media_id":"m1","type":"image"}]""")
        backend.queueCommand("c1", "status")
        val status = nextResult("c1")

        assertEquals(1, status.getInt("cache_files"))
        assertEquals("[\"m1\"]", status.getJSONArray("cached_media_ids").toString())
        assertEquals(3, status.getInt("cache_total"))
        assertEquals(1, status.getInt("cache_cached"))
        assertEquals(33, status.getInt("cache_pct"))
        assertTrue(status.has("disk_total") && status.has("disk_free") && status.has("ram_total_mb"))
    }

    @Test
    fun screenshotSendsThePlayerAsBase64PngOnceItHasASize() {
        // The first capture fails because the WebView has no size yet.
        assertEquals("No se pudo capturar la pantalla", command("screenshot").getString("error"))

        // Robolectric's WebView takes no frame from layout: give it the window's size.
        webView.right = 320; webView.bottom = 470
        // Once the view is 320 wide, the decoded PNG has the same width.
        backend.queueCommand("c2", "screenshot")
        val image = Base64.decode(nextResult("c2").getString("image"), Base64.DEFAULT)

        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
        assertEquals(webView.width, bitmap.width)
    }

    @Test
    fun logsSendsTheRecentLogLines() {
        // The log buffer still holds the onPageFinished line written during pairing.
        assertTrue(command("logs").getString("logs").contains("onPageFinished: ${backend.playerUrl("tok1")}"))
    }

    @Test
    fun updateAppRefusesAFileUnder500000Bytes() {
        // One byte under the limit is refused, and the logged reason includes the size.
        backend.apk = ByteArray(499_999)

        assertEquals("No se pudo descargar la actualización", command("update_app").getString("error"))
        assertTrue(RemoteLogBuffer.dump().contains("archivo demasiado chico: 499999"))
    }

    @Test
    fun updateAppInstallsTheDownloadedApkAndTheReceiverLogsTheResult() {
        backend.apk = ByteArray(600_000) { it.toByte() }

        // installing means the session was committed. The result comes later through the receiver,
        // so the log after the line about session 1 is awaited.
        assertTrue(command("update_app").getBoolean("installing"))
        // Robolectric's installer answers the commit at once, through the session's PendingIntent.
        await(10) { RemoteLogBuffer.dump().substringAfterLast("instalación enviada a Android (sesión 1)").contains("AppUpdater: resultado") }
    }

    private fun installerAnswers(status: Int, extras: Intent.() -> Unit) {
        // Sends the installer's broadcast straight to UpdateResultReceiver with the given status
        // and extras, then lets it run.
        app.sendBroadcast(Intent(app, UpdateResultReceiver::class.java).setAction("com.solrenia.player.UPDATE_RESULT")
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idle()
    }

    @Test
    fun updateResultOpensTheConfirmationScreenOrLogsTheStatus() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirmation intent it carries. NEW_TASK is needed
        // because the start comes from a non-activity context.
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Any other status is only logged with its code and message, and nothing is started.
        installerAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "firma distinta") }
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(RemoteLogBuffer.dump().contains("AppUpdater: resultado ${PackageInstaller.STATUS_FAILURE_CONFLICT}: firma distinta"))
    }

    /** Long-presses Back and types [pin] into the dialog that asks for it. */
    private fun enterPin(pin: String) {
        ShadowToast.reset()
        // Long-pressing Back opens the PIN dialog. Resetting the toasts first means awaitRefused
        // sees only this attempt's toast.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        (latestDialog().currentFocus as EditText).setText(pin)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun awaitMenu() = await { latestDialog().listView != null && latestDialog().isShowing }

    private fun awaitRefused() = await { ShadowToast.getTextOfLatestToast() == "PIN incorrecto" }

    @Test
    fun maintenancePinIsCheckedLiveThenCachedAndBlankMeans0000() {
        pair(orientation = "portrait", pin = "1357")
        await { prefs.getString("maintenance_pin", null) == "1357" }

        enterPin("0000")
        awaitRefused()
        // After a wrong PIN the activity asks for sensor portrait, then returns to landscape one
        // second later.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        idle(1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        // Changing the backend's PIN shows the check is made live: 8642 now opens the menu.
        backend.screens["tok1"] = BackendStub.Screen("portrait", "8642")
        enterPin("8642")
        awaitMenu()
        latestDialog().dismiss()

        // With the backend closed, the PIN cached in preferences still opens the menu.
        backend.close()
        enterPin("8642")
        awaitMenu()
        latestDialog().dismiss()

        // A blank cached PIN stands for 0000, so 1357 is refused and 0000 is accepted.
        prefs.edit().putString("maintenance_pin", "").commit()
        enterPin("1357")
        awaitRefused()
        enterPin("0000")
        awaitMenu()
    }

    /** Opens the maintenance menu and picks its entry [which]. */
    private fun pickMaintenance(which: Int) {
        enterPin("1357")
        awaitMenu()
        // Position and id both set to which, as a tap on that row gives.
        latestDialog().listView.performItemClick(null, which, which.toLong())
        idle()
    }

    @Test
    fun maintenanceOpensAnotherHomeOrSettingsForThirtyMinutesUntilTheLauncherEndsIt() {
        val otherHome = ComponentName("com.example.launcher", "com.example.launcher.Home")
        // Registers a second HOME activity for maintenance to hand off to.
        shadowOf(app.packageManager).addActivityIfNotPresent(otherHome)
        shadowOf(app.packageManager).addIntentFilterForActivity(otherHome,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        pair()

        pickMaintenance(1)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // maintenance_until lies about 30 minutes ahead, and the range allows for the time the
        // test itself takes.
        val until = prefs.getLong("maintenance_until", 0) - System.currentTimeMillis()
        assertTrue(until in 29 * 60_000L..30 * 60_000L)

        pickMaintenance(0)
        assertEquals(otherHome, shadowOf(app).nextStartedActivity.component)

        // While maintenance lasts, a HOME relaunch forwards to the other home app.
        relaunch(Intent.CATEGORY_HOME)
        assertEquals(otherHome, shadowOf(app).nextStartedActivity.component)

        // A launcher start ends maintenance: the key is removed and HOME no longer forwards.
        relaunch(Intent.CATEGORY_LAUNCHER)
        assertFalse(prefs.contains("maintenance_until"))
        relaunch(Intent.CATEGORY_HOME)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
