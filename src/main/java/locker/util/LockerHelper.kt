/*
 * Provides static helpers for the app locker. They show a full-screen lock overlay on the main
 * thread, keep AppUsageService running under an optional wake lock, and schedule broadcast alarms.
 * They also report the active lock type from PrefHelper and resolve app labels. The overlay path
 * goes through TopAppManager, which tracks whether a locker is on screen, so repeated show
 * requests toggle that state instead of adding views.
 */
package locker.util

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.locker.view.LockerView
import app.nativebridge.NativePlugin
import app.usage.TopAppManager
import net.obnolin.applocker.R
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

object LockerHelper {
    /**
     * The height comes from the system "dimen" resource of the android package. The navigation-bar
     * helper below reads its height the same way.
     */
    fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    fun getNavigationBarHeight(context: Context): Int {
        val resourceId = context.resources
            .getIdentifier("navigation_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    fun getScreenHeight(context: Context): Int {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The default display height is used as the base height of the overlay.
        return windowManager.defaultDisplay.height
    }

    fun postShowOverlay(context: Context, packageName: String) {
        // The work is posted to the main looper so the view is created and added on the UI thread,
        // whichever thread calls this.
        Handler(Looper.getMainLooper()).post {
            this.showOverlay(context, packageName)
        }
    }

    private fun showOverlay(context: Context, packageName: String) {
        try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val screenHeight = getScreenHeight(context)
            val statusBarHeight = getStatusBarHeight(context)
            val navigationBarHeight = getNavigationBarHeight(context)
            // The window is made taller than the display by both system bar heights. Together with
            // the layout flags, this lets it cover the bars as well.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                screenHeight + statusBarHeight + navigationBarHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            // The origin is pinned to the top-left corner at 0,0, so the extra height extends past
            // the screen bottom instead of being centred.
            params.gravity = Gravity.TOP or Gravity.START
            params.x = 0
            params.y = 0
            val lockerView = LockerView(context, packageName)
            lockerView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            params.windowAnimations = R.style.LockerAnimation
            // If a locker is already reported as shown, no view is added and the tracker is set to
            // hidden instead.
            if (TopAppManager.getInstance(context).isLockerShown()) {
                TopAppManager.getInstance(context).onLockerHidden()
            } else {
                // addView comes before onLockerShown, so a failing add skips the state change. Any
                // exception is caught and ignored.
                windowManager.addView(lockerView, params)
                lockerView.registerHomeKeyReceiver()
                TopAppManager.getInstance(context).onLockerShown()
            }
        } catch (e: Exception) {
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    fun runLockerTask(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Locker::LockerSchedulerWakeLock"
        )
        // The partial wake lock is acquired and released only when the remote config flag is on.
        // The service work in between runs synchronously.
        val enableWakeLocker =
            FirebaseRemoteConfigUtils.getBoolean("locker_wake_enabled")

        if (enableWakeLocker) {
            try {
                wakeLock.acquire()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            // The service is started only if it is not running. refreshMode runs in both cases.
            if (!AppUsageService.isServiceRunning(context)) {
                AppUsageService.startService(context)
            }
            AppUsageService.refreshMode(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (enableWakeLocker) {
            try {
                wakeLock.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun scheduleAlarm(context: Context, clazz: Class<*>, requestCode: Int, type: Int, alarmTime: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val lockerIntent = Intent(context, clazz)
        // PendingIntents with the same class and requestCode match each other, so a new call
        // replaces the earlier alarm for that pair. FLAG_UPDATE_CURRENT updates the existing
        // intent.
        val pendingIntent = PendingIntent.getBroadcast(context, requestCode, lockerIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            // setAndAllowWhileIdle lets the alarm fire in Doze mode. Errors are only logged.
            alarmManager.setAndAllowWhileIdle(type, alarmTime, pendingIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Lock type code: 100 fingerprint, 102 PIN, 101 pattern, -1 none set
    fun getLockStatus(context: Context): Int {
        val prefHelper = PrefHelper.getInstance(context)

        // Fingerprint wins only when it is enabled and available. Otherwise the checks fall
        // through, so with fingerprint unavailable and both PIN and pattern set, the result is
        // 102.
        if (prefHelper.isFingerprintOn) {
            if (NativePlugin.isFingerprintAvailable()) {
                return 100
            }
        }

        if (prefHelper.pinPasscode != "") {
            return 102
        }

        if (prefHelper.patternPasscode != "") {
            return 101
        }

        return -1
    }

    fun getAppLabel(context: Context, packageName: String): String? {
        try {
            val packageManager = context.packageManager
            val applicationInfo =
                packageManager.getPackageInfo(packageName, 0).applicationInfo
            if (applicationInfo != null) {
                val appName = applicationInfo.loadLabel(packageManager)
                if (appName != null) {
                    return appName.toString()
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return null
    }
}
