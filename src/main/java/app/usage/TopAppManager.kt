package app.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import app.nativebridge.NativePlugin
import locker.util.LockerHelper
import net.obnolin.applocker.lock.LockAppActivity
import net.obnolin.applocker.plugin.LockPlugin
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

/**
 * The app's lock. While the usage service runs, it reads on the main looper every 300 ms which app
 * the usage events put in front, and shows the lock screen over a locked one.
 */
class TopAppManager private constructor(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var monitoring = false
    private var lockerShown = false
    private var lastQueryTime = 0L
    private var topPackage: String? = null
    /**
     * The app let through (unlocked, not locked, or back within the brief-exit interval); it stays
     * let through until another app comes to the front.
     */
    private var passedPackage: String? = null

    private val monitorTask = object : Runnable {
        override fun run() {
            // The loop ends with the usage service; startMonitor starts it again.
            if (!AppUsageService.isServiceRunning(context)) {
                monitoring = false
                return
            }
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isInteractive || !FirebaseRemoteConfigUtils.isStopMonitorWhenScreenOff()) {
                readTopPackage()
                topPackage?.let { onTopPackage(it) }
            }
            handler.postDelayed(this, 300)
        }
    }

    fun startMonitor() {
        if (monitoring) return
        monitoring = true
        // The first read looks back an hour to find the app already in front.
        lastQueryTime = System.currentTimeMillis() - 60 * 60 * 1000
        handler.post(monitorTask)
    }

    fun isLockerShown(): Boolean = lockerShown

    fun onLockerShown() {
        lockerShown = true
    }

    fun onLockerHidden() {
        lockerShown = false
    }

    /**
     * Records the unlock time and lets the app through while it stays in front; the time is
     * stamped again when it leaves, so the brief-exit interval counts from the exit.
     */
    fun unlockApp(packageName: String) {
        PrefHelper.getInstance(context).setAppLastUnlockTime(packageName, System.currentTimeMillis())
        passedPackage = packageName
    }

    /**
     * Whether [packageName] in front at [now] gets the lock: it is on the locked list, a lock is
     * set, it was not let through (unlocked, until it left the front) within the brief-exit interval,
     * and the app's own camera is not opening.
     */
    fun shouldLock(packageName: String, now: Long): Boolean {
        val prefHelper = PrefHelper.getInstance(context)
        return prefHelper.lockedAppList.contains(packageName) &&
                LockerHelper.getLockStatus(context) != -1 &&
                now - prefHelper.getAppLastUnlockTime(packageName) >= prefHelper.briefExitIntervalSeconds * 1000L &&
                !LockPlugin.getOrCreate().isCameraOpening()
    }

    private fun readTopPackage() {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val events = usageStatsManager.queryEvents(lastQueryTime, now) ?: return
        lastQueryTime = now
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                topPackage = event.packageName
            }
        }
    }

    /**
     * The app's own screens (the lock screens among them) neither lock nor end a pass. The app let
     * through was unlocked until another app came to the front.
     */
    private fun onTopPackage(packageName: String) {
        if (packageName == context.packageName || packageName == passedPackage) return
        val now = System.currentTimeMillis()
        passedPackage?.let { PrefHelper.getInstance(context).setAppLastUnlockTime(it, now) }
        if (!shouldLock(packageName, now)) {
            passedPackage = packageName
            return
        }
        passedPackage = null
        if (!lockerShown) showLocker(packageName)
    }

    private fun showLocker(packageName: String) {
        val brand = NativePlugin.getBrand()
        if (brand == "xiaomi" || brand == "redmi") {
            LockerHelper.postShowOverlay(context, packageName)
        } else {
            val intent = Intent(context, LockAppActivity::class.java)
            intent.putExtra("package_name", packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    companion object {
        @Volatile
        private var instance: TopAppManager? = null

        fun getInstance(context: Context): TopAppManager {
            return instance ?: synchronized(this) {
                instance ?: TopAppManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
