/*
 * Checks the watchdog's two entry points, the launcher activity and a direct broadcast to
 * RelaunchReceiver: each must start the player in a new task and leave exactly one relaunch alarm
 * scheduled, which the two shared helpers assert.
 */
package com.solrenia.watchdog

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The one alarm armed: ten minutes ahead, aimed at RelaunchReceiver. */
    private fun assertRelaunchAlarmArmed(armedAfter: Long) {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // The alarm's arming time, trigger minus INTERVAL_MS, must fall between the caller's start
        // and now; e.g. start 100, armed at 100 gives a trigger of 100 + INTERVAL_MS, which
        // passes.
        assertTrue(alarms[0].triggerAtTime - INTERVAL_MS in armedAfter..SystemClock.elapsedRealtime())
        assertEquals(RelaunchReceiver::class.java.name, shadowOf(alarms[0].operation).savedIntent.component!!.className)
    }

    private fun assertPlayerLaunched() {
        // nextStartedActivity removes the intent it returns, so each call checks a different
        // start.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals("com.solrenia.player/com.solrenia.player.MainActivity", launch.component!!.flattenToString())
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun setupArmsTheAlarmLaunchesThePlayerAndClosesAfterTwoSeconds() {
        val start = SystemClock.elapsedRealtime()
        val activity = Robolectric.buildActivity(SetupActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

        assertRelaunchAlarmArmed(start)
        assertPlayerLaunched()
        val label = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(label.text.startsWith("SolreNia Watchdog activo"))
        assertFalse(activity.isFinishing)
        // The activity must stay open until the looper's clock has moved on two seconds, which
        // runs the delayed work due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alarmBroadcastRelaunchesThePlayerAndArmsTheNextCheck() {
        val start = SystemClock.elapsedRealtime()
        app.sendBroadcast(Intent(app, RelaunchReceiver::class.java))
        // Broadcast delivery is queued on the paused main looper; without idling, the receiver
        // would not have run before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertPlayerLaunched()
        assertRelaunchAlarmArmed(start)
    }
}
