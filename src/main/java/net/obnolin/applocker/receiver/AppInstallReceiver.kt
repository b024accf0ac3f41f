/*
 * Reacts to package broadcasts by starting AppUsageService if it is not listed as running and by
 * starting TopAppManager's monitor. For an added package it may also open AppInstalledActivity
 * with the package name in the "package_name" extra. That happens only when the new-install
 * reminder preference is on and the package is in the default locked list but not yet in the
 * user's locked list.
 */
package net.obnolin.applocker.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.usage.TopAppManager
import net.obnolin.applocker.lock.AppInstalledActivity
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.PrefHelper

class AppInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        context?.let {
            if (!AppUsageService.isServiceRunning(it)) { AppUsageService.startService(it) }
            TopAppManager.getInstance(it).startMonitor()
            if (intent.action == Intent.ACTION_PACKAGE_ADDED &&
                PrefHelper.getInstance(it).isNewAppInstallReminderEnabled) {
                // For a package broadcast the data URI's scheme-specific part is the bare package
                // name, so "package:com.example.app" yields "com.example.app".
                intent.data?.schemeSpecificPart?.let { packageName ->
                    if (PrefHelper.getInstance(it).getDefaultLockedAppList().contains(packageName) &&
                        !PrefHelper.getInstance(it).lockedAppList.contains(packageName)) {
                        try {
                            val activityIntent = Intent(it, AppInstalledActivity::class.java).apply {
                                putExtra("package_name", packageName)
                                // NEW_TASK is required to start an activity from a receiver
                                // context, and CLEAR_TOP with SINGLE_TOP reuses an existing
                                // instance on top.
                                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            it.startActivity(activityIntent)
                        } catch (ex: NullPointerException) {
                        }
                    }
                }
            }
        }
    }
}
