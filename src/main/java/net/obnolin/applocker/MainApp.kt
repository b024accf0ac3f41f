/*
 * Sets up the process at start. It registers itself to count started activities and listens for
 * screen unlocks. It then starts attribution, ads, billing and scheduled work, and starts the
 * usage service only when it is not already running. isForeground is derived from the activity
 * count, and the static instance lets other classes reach the application.
 */
package net.obnolin.applocker

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.ads.plugin.AdInitializer
import app.intruder.BillingManager
import app.push.FeaturePushReceiver
import app.tracking.AppsFlyerHelper
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import net.obnolin.applocker.lock.LockerScheduler
import net.obnolin.applocker.service.AppUsageService

class MainApp : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * True while any of the app's activities is started.
     */
    val isForeground get() = startedActivities > 0
    /**
     * Goes up on each onActivityStarted and down on each onActivityStopped. During a switch from
     * screen A to B it reads 1, 2, then 1 once A stops, so isForeground never drops to false in
     * between.
     */
    private var startedActivities = 0

    companion object {
        /**
         * Set at the very start of onCreate. Reading getInstance before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Registered before the rest of the setup, so activity starts are counted from the
        // beginning.
        registerActivityLifecycleCallbacks(this)
        // ACTION_USER_PRESENT reaches only receivers registered at run time.
        ContextCompat.registerReceiver(
            this, FeaturePushReceiver(), IntentFilter(Intent.ACTION_USER_PRESENT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Conversion data arrives later through this listener. The stored flag is true only when
        // af_status is exactly "Organic". A failure stores nothing.
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: Map<String, Any>?) {
                AppsFlyerHelper.saveAttribution(
                    this@MainApp,
                    data?.get("af_status") == "Organic",
                    data?.get("af_channel") as String?,
                    data?.get("media_source") as String?
                )
            }

            override fun onConversionDataFail(error: String?) {}
        }, this)
        AppsFlyerLib.getInstance().start(this)
        AdInitializer.initialize(this)
        BillingManager.getInstance(this).startConnection()
        LockerScheduler.scheduleWorkers(this)
        LockerScheduler.scheduleNextAlarm(this)
        // The running check keeps a second start request from being sent when the service is
        // already up.
        if (!AppUsageService.isServiceRunning(this)) AppUsageService.startService(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
