/*
 * Handles the "scheduleAlarm" broadcast armed by LockerScheduler.scheduleNextAlarm, and ignores
 * any other action. Each delivery refreshes purchases and the service mode. When the half-hour
 * flag is on, it also starts the usage service if it is stopped and starts the top-app monitor.
 */
package net.obnolin.applocker.lock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.intruder.BillingManager
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import app.tracking.EventTracker
import app.usage.TopAppManager

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (action == "scheduleAlarm") {
            EventTracker.logEventAppContext("locker_schedule_alarm")
            val mainApp = MainApp.getInstance()
            // Each alarm fires once, so arming the next one here is what keeps the hourly or
            // half-hourly chain going.
            LockerScheduler.scheduleNextAlarm(mainApp)
            val billingManager = BillingManager.getInstance(mainApp as Context)
            billingManager.refreshPurchases()

            if (FirebaseRemoteConfigUtils.isAlarmHalfhourEnabled()) {
                if (!AppUsageService.isServiceRunning(mainApp)) {
                    EventTracker.logEventAppContext("alarm_usage_service_start")
                    AppUsageService.startService(mainApp)
                }
                TopAppManager.getInstance(mainApp).startMonitor()
            }
            AppUsageService.refreshMode(mainApp)
        }
    }
}
