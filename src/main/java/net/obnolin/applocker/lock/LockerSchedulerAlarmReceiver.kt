/*
 * Runs the locker task on each alarm and, while the "locker_alarm_enabled" flag stays on, arms the
 * next alarm 5 seconds later. Turning the flag off therefore ends the chain after the current run.
 */
package net.obnolin.applocker.lock

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import locker.util.LockerHelper
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import app.tracking.DebugLog.logDebug

@SuppressLint("WakelockTimeout")
class LockerSchedulerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        logDebug("LockerSchedulerAlarmReceiver onReceive")
        // The non-null assertion throws if the system delivers a null context.
        LockerHelper.runLockerTask(context!!)

        if (FirebaseRemoteConfigUtils.getBoolean("locker_alarm_enabled")) {
            scheduleAlarm(context)
        }
    }

    companion object {
        fun scheduleAlarm(context: Context) {
            // Measured from the time of the call, so runs repeat about every five seconds plus
            // delivery delay.
            val triggerAtMillis = System.currentTimeMillis() + 5000
            LockerHelper.scheduleAlarm(context, LockerSchedulerAlarmReceiver::class.java, 600, AlarmManager.RTC_WAKEUP, triggerAtMillis)
        }
    }
}
