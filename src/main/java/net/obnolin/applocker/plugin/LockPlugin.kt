/*
 * Connects a Flutter method channel to the app-lock's native settings, motion alarm, hidden
 * notifications and intruder pictures. Dart calls arrive in onMethodCall, and most branches only
 * read or write a PrefHelper value before replying with result.success. Some branches also start
 * or stop TouchService, play a sound or delete pictures. Native code talks back over the same
 * channel with invokeMethod, both for newly hidden notifications and for notification taps. Taps
 * reach Dart either by polling getAction or by the onNotificationAction push from onNewIntent.
 * onAttachedToEngine must run first, because it sets the context and channel that almost every
 * other method uses.
 */
package net.obnolin.applocker.plugin

import app.intruder.EventType
import app.intruder.PictureManager
import app.push.Feature

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import net.obnolin.applocker.service.EventBus
import net.obnolin.applocker.service.NotificationItem
import net.obnolin.applocker.touch.AlarmPlayer
import net.obnolin.applocker.touch.TouchService
import net.obnolin.applocker.utils.PrefHelper

class LockPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
    private var channel: MethodChannel? = null

    /**
     * Set in onAttachedToEngine; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Null between a detach and the next attach; while it is null, replyWithAction answers null.
     */
    private var activity: Activity? = null

    /**
     * Holds delayed move-monitor starts on the main thread; stopMonitorMove clears every pending
     * callback on this handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Changed only by the setCameraState call from Dart, and read through isCameraOpening.
     */
    private var cameraOpening = false

    companion object {
        /**
         * Shared instance handed out by getOrCreate; nothing in the shown code sets it from the
         * engine's own attach.
         */
        private var instance: LockPlugin? = null

        // Lazily created shared instance (double-checked locking)
        fun getOrCreate(): LockPlugin {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = LockPlugin()
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Runs when the delay posted by startMonitorMove expires. The flag is written first, so
     * isMoveMonitoring already reports true when the service starts.
     */
    private fun activateMoveMonitor() {
        PrefHelper.getInstance(context).isMoveMonitoring = true
        TouchService.ServiceController.startTouchService(context)
    }

    fun isCameraOpening(): Boolean {
        return cameraOpening
    }

    /**
     * Sends no payload; the hidden count itself travels over EventBus in reportHiddenCount.
     */
    fun notifyNotificationReceived() {
        channel?.invokeMethod("onNotificationReceive", null)
    }

    /**
     * Answers getAction from the extras of the current activity intent. For example, action
     * "open", no param and notification_id 5 gives {action: "open", param: 0}, and notification 5
     * is then cancelled. An id of 0 or a missing id cancels nothing. The extras are left on the
     * intent, so a later getAction returns the same map.
     */
    fun replyWithAction(result: Result) {
        if (activity?.intent != null && activity!!.intent.hasExtra("notification_action")) {
            val action = activity?.intent?.getStringExtra("notification_action")
            // A missing param becomes 0, so Dart always receives a non-null param.
            val param = activity?.intent?.extras?.get("notification_param") ?: 0
            result.success(mapOf("action" to action, "param" to param))

            val id = activity?.intent?.getIntExtra("notification_id", 0)?:0
            if (id > 0) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(id)
            }
        } else {
            result.success(null)
        }
    }

    /**
     * Publishes the size of the stored hidden-notification list on EventBus, then tells Dart to
     * refresh.
     */
    fun reportHiddenCount() {
        val size = PrefHelper.getInstance(context).notificationItemList.size
        EventBus.getInstance().dispatch(EventType.Notification, size)
        notifyNotificationReceived()
    }

    /**
     * Registering the listener lets notification taps that arrive while this activity is alive
     * reach onNewIntent.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    /**
     * Builds the channel and registers this object as its handler, so every Dart call on
     * "net.obnolin/lock_plugin" arrives in onMethodCall.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "net.obnolin/lock_plugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unhooks the handler but keeps the channel field, so notifyNotificationReceived and
        // onNewIntent can still call invokeMethod on it.
        channel?.setMethodCallHandler(null)
    }
    
    /**
     * Every listed branch answers exactly once, with null for setters. If one of the PrefHelper or
     * Gson calls throws, that exception leaves this method before any reply is sent.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getHiddenNotificationList" -> {
                // Each item becomes a map with four keys; an empty stored list replies with an
                // empty list.
                val notificationList = PrefHelper.getInstance(context).notificationItemList
                val data = mutableListOf<HashMap<String, Any?>>()
                for (item in notificationList) {
                    val map = hashMapOf<String, Any?>().apply {
                        put("package_name", item.packageName)
                        put("title", item.title)
                        put("message", item.message)
                        put("post_time", item.postTime)
                    }
                    data.add(map)
                }
                result.success(data)
            }
            
            "getAction" -> replyWithAction(result)

            "setFingerprintOn" -> call.argument<Boolean>("isOn")?.let {
                PrefHelper.getInstance(context).isFingerprintOn = it
            }.also {
                // The also block runs even when the argument is missing. It is chained with a
                // plain dot onto the nullable result of let, so Dart receives null in both cases.
                result.success(null)
            }

            "getSelectedSoundIndex" -> {
                result.success(PrefHelper.getInstance(context).selectedSoundIndex)
            }

            "setPatternPasscode" -> {
                call.argument<String>("passcode")?.let {
                    PrefHelper.getInstance(context).patternPasscode = it
                }
                result.success(null)
            }

            "setPinPasscode" -> {
                call.argument<String>("passcode")?.let {
                    PrefHelper.getInstance(context).pinPasscode = it
                }
                result.success(null)
            }

            "setSelectedSoundIndex" -> {
                call.argument<Int>("index")?.let {
                    PrefHelper.getInstance(context).selectedSoundIndex = it
                    // Plays the newly chosen sound at once, as a preview.
                    AlarmPlayer.getInstance(context).playSound(it)
                }
                result.success(null)
            }

            "activateFeature" -> {
                call.argument<String>("feature")?.let {
                    // valueOf throws IllegalArgumentException for a name that is not a Feature
                    // constant, and then no reply is sent.
                    val feature = Feature.valueOf(it)

                    PrefHelper.getInstance(context).addActivatedFeature(feature)
                }
                result.success(null)
            }

            "startMonitorMove" -> {
                // Seconds become milliseconds as a Long. For example, delaySeconds 5 gives 5000
                // ms, and a missing argument gives 10000 ms.
                val delay = (call.argument<Int>("delaySeconds") ?: 10) * 1000L
                // Calling this again before the delay ends queues another activation; neither one
                // replaces the other.
                handler.postDelayed({ activateMoveMonitor() }, delay)
                result.success(null)
            }

            "isMoveMonitoring" -> result.success(PrefHelper.getInstance(context).isMoveMonitoring)

            "isMoveAlarming" -> {
                val touchService = TouchService.ServiceController.instance
                // A null service instance replies false.
                result.success(touchService?.isAlarming()?: false)
            }

            "stopMonitorMove" -> {
                // Calling stop during the delay also cancels the pending activation, so the
                // monitor does not start afterwards.
                handler.removeCallbacksAndMessages(null)
                PrefHelper.getInstance(context).isMoveMonitoring = false
                TouchService.ServiceController.stopTouchService(context)
                result.success(null)
            }

            "setUnlockWrongCount" -> call.argument<Int>("count")?.let {
                PrefHelper.getInstance(context).unlockWrongCount = it
            }.also {
                result.success(null)
            }
            "setPhotoCaptureEnabled" -> call.argument<Boolean>("isEnabled")?.let {
                PrefHelper.getInstance(context).isPhotoCaptureEnabled = it
            }.also {
                result.success(null)
            }

            "setBriefExitInterval" -> call.argument<Int>("seconds")?.let {
                PrefHelper.getInstance(context).briefExitIntervalSeconds = it
            }.also {
                result.success(null)
            }

            "setPreventUninstallEnabled" -> PrefHelper.getInstance(context).enablePreventUninstall().also {
                result.success(null)
            }

            "setCameraState" -> call.argument<Boolean>("isOpening")?.let {
                cameraOpening = it
            }.also {
                result.success(null)
            }

            "setVip" -> call.argument<Boolean>("isVip")?.let {
                PrefHelper.getInstance(context).isVip = it
            }.also {
                result.success(null)
            }

            "removeNotification" -> call.argument<String>("notificationList")?.let { notificationStr ->
                val type = object : TypeToken<List<NotificationItem>>() {}.type
                // Expects a JSON array of NotificationItem; malformed JSON makes Gson throw
                // JsonSyntaxException.
                val notificationList = Gson().fromJson<List<NotificationItem>>(notificationStr, type)
                PrefHelper.getInstance(context).removeNotificationItems(notificationList)
                // Pushes the new count to listeners after the removal.
                reportHiddenCount()
            }.also {
                result.success(null)
            }

            "lockNotificationOfAppList" -> call.argument<String>("appList")?.let { apps ->
                PrefHelper.getInstance(context).setLockedNotificationOfAppList(apps)

                PrefHelper.getInstance(context).apply {
                    // Passes the list read back from PrefHelper, so the stored notifications are
                    // filtered by the saved form of the list rather than the raw apps string.
                    retainNotificationsForPackages(lockedNotificationOfAppList)
                }
                reportHiddenCount()
            }.also {
                result.success(null)
            }

            "setDefaultLockedAppList" -> call.argument<String>("packageList")?.let {
                PrefHelper.getInstance(context).setDefaultLockedAppList(it)
            }.also {
                result.success(null)
            }

            "getLockedAppList" -> result.success(PrefHelper.getInstance(context).lockedAppList)

            "lockAppList" -> call.argument<String>("appList")?.let {
                PrefHelper.getInstance(context).setLockedAppList(it)
            }.also {
                result.success(null)
            }

            "getIntruderPictureList" -> PictureManager.getInstance(context).listSelfies().let { images ->
                result.success(images)
            }

            "deleteIntruderPictures" -> call.argument<String>("imageList")?.let { imgPaths ->
                val type = object : TypeToken<List<String>>() {}.type
                // Decodes the JSON array of paths and hands the whole list to PictureManager in
                // one call.
                val imgs = Gson().fromJson<List<String>>(imgPaths, type)
                PictureManager.getInstance(context).deleteSelfiesNotIn(imgs)
            }.also {
                result.success(null)
            }
        }
    }

    /**
     * Swaps the new intent into the activity, so a later getAction sees this tap as well.
     * Returning true marks the intent as handled; intents without the action extra return false.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        if (intent.hasExtra("notification_action")) {
            activity?.intent = intent
            val action = activity?.intent?.getStringExtra("notification_action")
            val param = activity?.intent?.extras?.get("notification_param") ?: 0
            val args = mapOf("action" to action, "param" to param)
            // Carries the same action and param map that replyWithAction would return for this
            // intent.
            channel?.invokeMethod("onNotificationAction", args)

            val id = activity?.intent?.getIntExtra("notification_id", 0)?:0
            if (id > 0) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(id)
            }

            return true
        }
        return false
    }

    /**
     * Restores the activity after a configuration change and registers the new-intent listener
     * again on the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addOnNewIntentListener(this)
    }
}
