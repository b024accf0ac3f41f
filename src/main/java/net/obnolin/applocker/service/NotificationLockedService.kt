/*
 * Listens to posted notifications and, for packages in the locked-notification list, stores their
 * title and text, cancels the original and keeps a foreground notification showing the stored
 * count. Storage runs on a HandlerThread started in onCreate. onNotificationPosted queues each
 * item through enqueueNotification; the worker saves it via PrefHelper, redraws the count and
 * posts a LockPlugin refresh to the main thread. EventType.Notification events published on
 * EventBus also redraw the count; that listener is added in onCreate, and onDestroy removes it and
 * stops the worker looper.
 */
package net.obnolin.applocker.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.InvalidForegroundServiceTypeException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.intruder.EventType
import app.nativebridge.NativePlugin
import app.tracking.DebugLog
import net.obnolin.applocker.R
import net.obnolin.applocker.plugin.LockPlugin
import net.obnolin.applocker.utils.PrefHelper

class NotificationLockedService : NotificationListenerService() {
    /**
     * Null until onCreate; while null, enqueueNotification drops items through the safe call.
     */
    private var workerHandler: Handler? = null
    /**
     * Used only to run the LockPlugin refresh on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held as a field so removeListener gets the same function object; the event payload must be
     * an Int count.
     */
    private val updateListener: (Any) -> Unit = { onCountUpdated(this, it as Int) }

    companion object {
        private fun handleNotification(service: NotificationLockedService, lockedNotification: NotificationItem) {
            // The value returned by addNotificationItem is used as the new count to display.
            val count = PrefHelper.getInstance(service).addNotificationItem(lockedNotification)
            service.showHiddenCountNotification(count)
            // Runs on the main thread after the count notification has been redrawn on the worker.
            service.mainHandler.post {
                refreshLockPlugin()
            }
        }

        private fun refreshLockPlugin() {
            LockPlugin.getOrCreate().notifyNotificationReceived()
        }

        private fun onCountUpdated(service: NotificationLockedService, count: Int) {
            service.showHiddenCountNotification(count)
        }
    }

    fun enqueueNotification(lockedNotification: NotificationItem) {
        workerHandler?.post {
            handleNotification(this, lockedNotification)
        }
    }

    fun showHiddenCountNotification(itemCount: Int) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val channel = NotificationChannel("NotificationHideChannel", "Notification Hide Channel",
                NotificationManager.IMPORTANCE_HIGH)
         manager.createNotificationChannel(channel)
        val intent = Intent()
        intent.component = NativePlugin.getLaunchComponent(this)
        intent.putExtra("notification_action", "showNotificationList")
        // Request code 200 and notification id 200 stay apart from AppUsageService's 100–103 and
        // 100, so neither service overwrites the other's intents or notification.
        val pendingIntent = PendingIntent.getActivity(this, 200, intent, flags)
        val collapsed = RemoteViews(packageName, R.layout.notification_hidden)
        collapsed.setTextViewText(R.id.hidden_count_text, getString(R.string.hidden_notification_count, itemCount))
        collapsed.setOnClickPendingIntent(R.id.notification_root, PendingIntent.getActivity(this, 200, intent, flags))
        val notification: Notification = NotificationCompat.Builder(this, "NotificationHideChannel")
            .setSmallIcon(if (PrefHelper.getInstance(this).isCalculatorIcon) {
                R.drawable.ic_notification_calculator
            } else {
                R.drawable.ic_notification
            }).setCustomContentView(collapsed).setContentIntent(pendingIntent)
            .setSilent(true).setOngoing(true).build()
        // Same API-dependent foreground pattern as AppUsageService; calling startForeground again
        // with id 200 updates the count shown in place.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                try {
                    startForeground(200, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } catch (ex: IllegalArgumentException) {
                } catch (ex: InvalidForegroundServiceTypeException) {
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                try {
                    startForeground(200, notification)
                } catch (ex: ForegroundServiceStartNotAllowedException) {
                }
            }
            else -> {
                startForeground(200, notification)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val thread = HandlerThread("NotificationLockedServiceHandler")
        thread.start()
        workerHandler = Handler(thread.getLooper())
        // Shows the stored count right away, before any new notification arrives.
        showHiddenCountNotification(PrefHelper.getInstance(this).notificationItemList.size)
        EventBus.getInstance().addListener(EventType.Notification, updateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getInstance().removeListener(EventType.Notification, updateListener)
        // quitSafely lets queued items finish; posts made after that are not run.
        workerHandler?.looper?.quitSafely()
    }

    override fun onNotificationPosted(statusBarNotification: StatusBarNotification?) {
        statusBarNotification?.let { info ->
            val prefHelper = PrefHelper.getInstance(this)
            val lockedPackageList = prefHelper.lockedNotificationOfAppList
            val extras = info.notification.extras
            // Compares against the package that posted the notification.
            if (lockedPackageList.contains(info.packageName)) {
                // Styled titles and texts are read as plain text; an absent extra becomes "".
                val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
                val content = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
                // When both title and text are empty, nothing is stored or cancelled, and the
                // original stays visible.
                if (title.isNotEmpty() || content.isNotEmpty()) {
                    // Storage is asynchronous on the worker, so the cancel below can run before
                    // the item is saved.
                    enqueueNotification(
                        NotificationItem(info.postTime, info.packageName, title, content)
                    )
                    try {
                        // If this throws SecurityException, the item is still queued but the
                        // original notification remains.
                        cancelNotification(info.key)
                    } catch (ex: SecurityException) {
                    }
                    DebugLog.logDebug("onNotificationPosted ${info.packageName} posted id:${info.id} " +
                        "time:${info.postTime}, title:${title}, message:${content}")
                }
            }
        }
    }
}
