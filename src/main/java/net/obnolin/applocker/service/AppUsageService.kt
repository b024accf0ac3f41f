/*
 * Runs a foreground service whose ongoing notification uses one of two custom layouts: a bar of
 * four toggle buttons, or a storage-usage bar in "cleaner mode". onStartCommand works out the mode
 * from remote config, the activated features and the install age, posts the matching notification
 * and starts TopAppManager's monitor. Later mode changes go through refreshMode, which dispatches
 * a RefreshToggle event on EventBus. The listener registered in onCreate then stores the new mode
 * in the shared companion flag and redraws the notification. onCreate also connects a
 * LockerServiceBinder to PartnerService, and onDestroy removes the listener and unbinds.
 */
package net.obnolin.applocker.service

import android.app.ActivityManager
import android.app.ForegroundServiceStartNotAllowedException
import android.app.InvalidForegroundServiceTypeException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.intruder.EventType
import app.intruder.RefreshReason
import app.locker.service.LockerServiceBinder
import app.nativebridge.NativePlugin
import app.push.Feature
import app.tracking.DebugLog
import app.tracking.EventTracker
import app.tracking.StorageInfo
import app.usage.TopAppManager
import net.obnolin.applocker.R
import net.obnolin.applocker.service.binder.PartnerService
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

class AppUsageService : Service() {
    /**
     * Created in onCreate and unbound in onDestroy.
     */
    private var partnerBinder: LockerServiceBinder? = null
    /**
     * List order matters: a button's index becomes its "notification_param" value and its request
     * code offset, so the first button sends 0 with code 100.
     */
    private val buttonIds = listOf(R.id.first_toggle_button, R.id.second_toggle_button,
        R.id.third_toggle_button, R.id.fourth_toggle_button)
    /**
     * Kept as a field so the same function object reaches both addListener and removeListener; a
     * fresh lambda would not match and would stay registered. The payload must be a RefreshReason,
     * or the cast throws.
     */
    private val refreshListener: (Any) -> Unit = { onToggleChanged(this, it as RefreshReason) }

    companion object {
        /**
         * Lives in the companion so that refreshMode, which has no service instance, can compare
         * against the mode the running service last showed.
         */
        private var cleanerMode = false

        /**
         * Logs only CLEANER and NORMAL transitions; any other reason still sets the flag to false
         * and redraws.
         */
        private fun onToggleChanged(service: AppUsageService, reason: RefreshReason) {
            if (reason == RefreshReason.CLEANER) {
                EventTracker.logEventAppContext("toggle_locktoclean")
            } else if (reason == RefreshReason.NORMAL) {
                EventTracker.logEventAppContext("toggle_cleantolock")
            }
            cleanerMode = reason == RefreshReason.CLEANER
            service.updateNotification()
        }

        /**
         * Dispatches only when the computed mode differs from the stored flag, so repeated calls
         * with no change do nothing. Example: flag false and computed true dispatches CLEANER, and
         * the listener sets the flag to true and shows the progress layout. The event has an
         * effect only while a service instance is registered.
         */
        fun refreshMode(context: Context) {
            val useCleanerMode = shouldUseCleanerMode(context)
            if (useCleanerMode != cleanerMode) {
                EventBus.getInstance().dispatch(EventType.RefreshToggle,
                    if (useCleanerMode) RefreshReason.CLEANER else RefreshReason.NORMAL
                )
            }
        }

        // Cleaner mode applies one day after install while the lock feature is not activated
        private fun shouldUseCleanerMode(context: Context): Boolean {
            // All three conditions must hold. 24*60*60*1000 is 86,400,000 ms and fits in Int; the
            // comparison is strict, so exactly one day after install still gives false.
            return FirebaseRemoteConfigUtils.isCleanerToggleEnabled() &&
                    !PrefHelper.getInstance(context).getActivatedFeatures().contains(Feature.lock) &&
                    System.currentTimeMillis() - PrefHelper.getInstance(context).appInstallTime > 24 * 60 * 60 * 1000
        }

        fun isServiceRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Matches on the service's class name among the services the activity manager reports.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (AppUsageService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun startService(context: Context) {
            val intent = Intent(context, AppUsageService::class.java)
            // ForegroundServiceStartNotAllowedException exists only from API 31, so only that
            // branch catches it. When the start is refused there, the failure is ignored and the
            // service simply does not start.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                context.startForegroundService(intent)
            } else {
                try {
                    context.startForegroundService(intent)
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, AppUsageService::class.java))
        }
    }

    private fun updateNotification() {
        // Uses the same id 100 that startForeground posts under below.
        getSystemService(NotificationManager::class.java).cancel(100)
        if (cleanerMode) {
            showProgressNotification()
        } else {
            showToggleNotification()
        }
    }

    private fun showProgressNotification() {
        // From Android 12 every PendingIntent must state its mutability, hence FLAG_IMMUTABLE
        // there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Creating a channel whose id already exists does not replace the existing channel, so
        // this can run on every redraw.
        val channel = NotificationChannel("LockerServiceChannel", "Locker Service Channel",
                    NotificationManager.IMPORTANCE_HIGH)
         getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val intent = Intent()
        intent.component = NativePlugin.getLaunchComponent(this)
        intent.putExtra("notification_action", "clickToggle")
        // The progress view has a single tap target, which sends param 3; the toggle layout sends
        // 0 to 3.
        intent.putExtra("notification_param", 3)
        // Extras do not distinguish PendingIntents, so request code 100 with FLAG_UPDATE_CURRENT
        // reuses one record, and the extras set last win.
        val pendingIntent = PendingIntent.getActivity(this, 100, intent, flags)

        val (free, total) = StorageInfo.getTotalVolume()
        val used = total - free
        // Example: total 64 GB and free 16 GB give used 48 GB and 75%, which picks the high
        // layout; 55% picks medium.
        val percent = used * 100.0 / total
        val layout = when {
            percent >= 70 -> R.layout.notification_storage_high
            percent >= 50 -> R.layout.notification_storage_medium
            else -> R.layout.notification_storage_low
        }
        val collapsed = RemoteViews(packageName, layout)
        collapsed.setOnClickPendingIntent(R.id.notification_root, PendingIntent.getActivity(this, 100, intent, flags))
        // Flooring means 74.9% shows as "74%" and fills the bar to 74 of 100.
        collapsed.setTextViewText(R.id.storage_text, "${StorageInfo.formatSize(used)}/${StorageInfo.formatSize(total)}  ${Math.floor(percent).toInt()}%")
        collapsed.setProgressBar(R.id.storage_progress, 100, Math.floor(percent).toInt(), false)

        val notification = NotificationCompat.Builder(this, "LockerServiceChannel")
            .setSmallIcon(if (PrefHelper.getInstance(this).isCalculatorIcon) {
                R.drawable.ic_notification_calculator
            } else {
                R.drawable.ic_notification
            }).setCustomContentView(collapsed).setCustomBigContentView(collapsed)
            .setContentIntent(pendingIntent).setSilent(true).setOngoing(true).build()
        // From API 34 a foreground service type must be passed, and any rejection is ignored,
        // leaving the notification unposted. API 31–33 ignore only a refused background start, and
        // older versions call startForeground unguarded.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                try {
                    startForeground(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } catch (ex: IllegalArgumentException) {
                } catch (ex: InvalidForegroundServiceTypeException) {
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                try {
                    startForeground(100, notification)
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            else -> {
                startForeground(100, notification)
            }
        }
    }

    private fun showToggleNotification() {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val channel = NotificationChannel("LockerServiceChannel", "Locker Service Channel",
                    NotificationManager.IMPORTANCE_HIGH)
         getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val intent  = Intent()
        intent.component = NativePlugin.getLaunchComponent(this)
        intent.putExtra("notification_action", "clickToggle")
        intent.putExtra("notification_param", 0)
        val topSwipePendingIntent = PendingIntent.getActivity(this, 100, intent, flags)
        val collapsed = RemoteViews(packageName, R.layout.notification_toggle)
        collapsed.setOnClickPendingIntent(R.id.notification_root, PendingIntent.getActivity(this, 100, intent, flags))
        // Each button gets its own request code, 100 to 103; with a shared code the extras alone
        // would not keep the four PendingIntents apart.
        buttonIds.forEachIndexed { index, id ->
            val intent = Intent()
            intent.component = NativePlugin.getLaunchComponent(this)
            intent.putExtra("notification_action", "clickToggle")
            intent.putExtra("notification_param", index)
            val pendingIntent = PendingIntent.getActivity(this, index + 100, intent, flags)
            collapsed.setOnClickPendingIntent(id, pendingIntent)
        }
        // When the flag is off, the layout's own icon and text for that slot stay as they are.
        if (FirebaseRemoteConfigUtils.isCleanerToggleEnabled()) {
            collapsed.setImageViewResource(R.id.cleaner_toggle_icon, R.drawable.ic_cleaner)
            collapsed.setTextViewText(R.id.cleaner_toggle_text, resources.getText(R.string.cleaner_toggle_label))
        }
        val notification = NotificationCompat.Builder(this, "LockerServiceChannel")
            .setSmallIcon(if (PrefHelper.getInstance(this).isCalculatorIcon) {
                R.drawable.ic_notification_calculator
            } else {
                R.drawable.ic_notification
            }).setCustomContentView(collapsed).setCustomBigContentView(collapsed)
            .setContentIntent(topSwipePendingIntent).setSilent(true).setOngoing(true).build()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                try {
                    startForeground(100, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } catch (ex: IllegalArgumentException) {
                } catch (ex: InvalidForegroundServiceTypeException) {
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                try {
                    startForeground(100, notification)
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            else -> {
                startForeground(100, notification)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported; any bind request throws.
        throw NotImplementedError()
    }

    override fun onCreate() {
        super.onCreate()
        // Must be registered with the same function object that onDestroy removes.
        EventBus.getInstance().addListener(EventType.RefreshToggle, refreshListener)
        partnerBinder = LockerServiceBinder()
        partnerBinder!!.connect(Intent(this, PartnerService::class.java),
            object : LockerServiceBinder.ConnectionListener {
                override fun onConnected(binder: IBinder)  {
                    DebugLog.logDebug("AppUsageService: onServiceBind")
                }
                override fun onDisconnected() {
                    DebugLog.logDebug("AppUsageService: onServiceUnbound")
                }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getInstance().removeListener(EventType.RefreshToggle, refreshListener)
        partnerBinder?.unbind()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recomputed on every start, overwriting the flag, so later refreshMode calls compare
        // against what this start displayed.
        cleanerMode = shouldUseCleanerMode(this)
        if (cleanerMode) {
            showProgressNotification()
        } else {
            showToggleNotification()
        }
        TopAppManager.getInstance(this).startMonitor()
        // START_STICKY lets the system recreate the service after it is killed and call this with
        // a null intent; the intent is not read, so that path works the same.
        return START_STICKY
    }
}
