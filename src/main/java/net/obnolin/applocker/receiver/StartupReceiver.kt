/*
 * Whatever broadcast arrives, onReceive logs a restart-or-upgrade event, starts AppUsageService if
 * the activity manager does not list it, and starts TopAppManager's monitor. The intent's action
 * is not checked, so every delivered broadcast takes this same path.
 */
package net.obnolin.applocker.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.tracking.EventTracker
import app.usage.TopAppManager
import net.obnolin.applocker.service.AppUsageService

class StartupReceiver : BroadcastReceiver() {
    val bootActions = listOf(
        Intent.ACTION_BOOT_COMPLETED,
        Intent.ACTION_MY_PACKAGE_REPLACED,
        "android.intent.action.QUICKBOOT_POWERON",
        "com.htc.intent.action.QUICKBOOT_POWERON",
    )

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            EventTracker.logEventAppContext("device_restart_or_upgrade")
            if (!AppUsageService.isServiceRunning(it)) { AppUsageService.startService(it) }
            TopAppManager.getInstance(it).startMonitor()
        }
    }
}
