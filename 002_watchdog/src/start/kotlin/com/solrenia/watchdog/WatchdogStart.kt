/*
 * Builds the launcher activity under Robolectric and prints what setup did, then fires the
 * scheduled alarm once and prints what the receiver did.
 */
package com.solrenia.watchdog

import android.app.AlarmManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the watchdog under Robolectric from its manifest's LAUNCHER intent, lets its alarm go
 * off once and prints what it did. See README.
 */
@RunWith(RobolectricTestRunner::class)
class WatchdogStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launching ${launch.component!!.flattenToShortString()}")

        // setup() takes the activity through create, start and resume, so whatever it arms or
        // starts along the way is already recorded below.
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        val label = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        println("Shown: ${label.text}")
        // nextStartedActivity removes the intent it returns, so the read after the alarm only sees
        // starts made since this one.
        println("Player launch asked: ${shadowOf(app).nextStartedActivity.component?.flattenToShortString()}")
        val alarm = alarms.peekNextScheduledAlarm()!!
        println("Alarm armed for ${alarm.triggerAtTime} ms (elapsed realtime) -> ${shadowOf(alarm.operation).savedIntent.component?.shortClassName}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("After 2 s the activity is finishing: ${activity.isFinishing}")

        alarms.fireAlarm(alarm)
        // fireAlarm only sends the alarm's PendingIntent; idling the main looper is what delivers
        // that broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle()
        println("Alarm went off: player launch asked again: ${shadowOf(app).nextStartedActivity?.component?.flattenToShortString()}")
        println("Next check armed for ${alarms.peekNextScheduledAlarm()?.triggerAtTime} ms")
    }
}
