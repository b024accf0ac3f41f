package net.obnolin.applocker.receiver

import android.content.Context
import app.usage.TopAppManager
import net.obnolin.applocker.service.AppUsageService

object ComponentReceiver {
    /**
     * Usage access lets the app see which app is in front: starts the usage service if absent and
     * the top-app monitor.
     */
    fun onUsageAccessGranted(context: Context) {
        if (!AppUsageService.isServiceRunning(context)) { AppUsageService.startService(context) }
        TopAppManager.getInstance(context).startMonitor()
    }
}
