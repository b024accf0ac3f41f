/*
 * Bridges a Flutter method channel to Android permission checks and requests for a fixed set of
 * PermissionType values. onMethodCall parses the requested type and answers at once if it is
 * already granted. Otherwise requestPermission stores a single pendingCallback and opens either a
 * settings screen or a runtime permission dialog. The answer arrives through onActivityResult or
 * onRequestPermissionsResult, which re-check the live state, complete the callback and clear it.
 * Settings-screen flows also show an overlay after a delay and poll until the grant appears so the
 * app can come back to the front. The activity lifecycle methods register and remove the result
 * listeners and cancel all posted work.
 */
package app.nativebridge

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.intruder.EventType
import app.intruder.RefreshReason
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import net.obnolin.applocker.dialog.OverlayManager
import net.obnolin.applocker.receiver.ComponentReceiver
import net.obnolin.applocker.service.EventBus
import net.obnolin.applocker.utils.AdManager
import net.obnolin.applocker.utils.PrefHelper

/**
 * One instance is the channel handler and also the activity-result and permission-result listener,
 * so the object that starts a request is the same one that receives its answer.
 */
class PermissionPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    ActivityResultListener, RequestPermissionsResultListener {
    /**
     * Completion hooks for one request: onResult carries the re-checked grant state, and onDenied
     * is used when no request could be made or another request is already pending.
     */
    interface ResultListener {
        fun onResult(granted: Boolean)
        fun onDenied()
    }

    private var channel: MethodChannel? = null
    private lateinit var context: Context
    private var binding: ActivityPluginBinding? = null
    /**
     * Holds at most one request in flight. requestPermission sets it, and every answering path
     * clears it after calling it, so a later request is not refused.
     */
    private var pendingCallback: ResultListener? = null
    private var activity: Activity? = null
    /**
     * True from the launch of a settings screen until onActivityResult arrives or the polling in
     * returnToApp sees the grant. Polling continues only while this is true.
     */
    private var awaitingResult = false
    /**
     * Bound to the main looper, so the delayed overlay and each polling step run on the UI thread.
     * Activity detach removes everything posted here.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context lets state checks work while no activity is attached. Because it
        // is lateinit, a channel call made before engine attach would throw.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "net.example/permission_plugin")
        channel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isPermissionEnabled" -> {
                // A missing or empty "permission" argument reports false instead of failing.
                val type = parsePermission(call)
                var isEnabled = false
                if (type != null) {
                    isEnabled = isPermissionGranted(type)
                }
                result.success(isEnabled)
            }
            "requestPermission" -> {
                val type = parsePermission(call)
                if (type == null) result.success(false)
                else if (isPermissionGranted(type)) {
                    result.success(true)
                    // A RefreshToggle event is dispatched even though no request was made, so
                    // listeners resync after a notification check that was already granted.
                    if (type == PermissionType.notification) EventBus.getInstance()
                        .dispatch(EventType.RefreshToggle, RefreshReason.UNKNOWN)
                } else {
                    try {
                        requestPermission(type, object : ResultListener {
                            // Guards the Flutter Result so it is answered only once. A Result that
                            // is replied to twice throws, and either hook can be reached from
                            // several paths.
                            private var completed = false
                            override fun onResult(granted: Boolean) {
                                synchronized(this) {
                                    if (!completed) {
                                        result.success(granted)
                                        completed = true
                                        if (type == PermissionType.notification) EventBus.getInstance()
                                            .dispatch(EventType.RefreshToggle, RefreshReason.UNKNOWN)
                                        // The preload runs after any answer for these two types,
                                        // whether the permission was granted or not.
                                        if (type == PermissionType.systemAlertWindow || type == PermissionType.usageAccess) AdManager.preloadMrec(
                                            context
                                        )
                                    }
                                }
                            }

                            override fun onDenied() {
                                synchronized(this) {
                                    if (!completed) {
                                        result.success(false)
                                        completed = true
                                    }
                                }
                            }
                        })
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                        // A request that couldn't be launched is answered as denied.
                        pendingCallback?.onDenied()
                        pendingCallback = null
                    }
                }
            }
            "setAutoStartPermissionAuthorized" -> {
                // Auto-start cannot be queried on some brands, so isAutoStartAllowed reads this
                // stored flag instead of system state.
                PrefHelper.getInstance(context).isAutoStartPermissionAuthorized = true
                result.success(null)
            }
        }
    }

    private fun parsePermission(call: MethodCall): PermissionType? {
        val permission: String? = call.argument<String>("permission")
        // PermissionType.valueOf throws IllegalArgumentException for any name that is not a
        // constant, for example a wrong-case "Camera".
        return if (permission == null || permission.isEmpty()) null else PermissionType.valueOf(permission)
    }

    /**
     * Reads live state for each type. Nothing is cached, so callers always see the current
     * settings.
     */
    private fun isPermissionGranted(type: PermissionType): Boolean {
        var granted = false
        when (type) {
            PermissionType.systemAlertWindow -> granted = canDrawOverlay(context)
            PermissionType.usageAccess -> granted = isUsageAccessGranted(context)
            PermissionType.notification -> granted = isNotificationAllowed(context)
            PermissionType.notificationAccess -> granted = isNotificationListenerEnabled
            PermissionType.camera -> granted = hasCameraPermission()
            PermissionType.ignoreBatteryOptimizations -> granted = isBatteryOptimizationIgnored
            PermissionType.autoStart -> granted = isAutoStartAllowed(context)
        }
        return granted
    }

    private val isBatteryOptimizationIgnored: Boolean
        get() {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val packageName = context.packageName
            return powerManager.isIgnoringBatteryOptimizations(packageName)
        }
    /**
     * The secure setting is a colon-separated list of flattened component names, for example
     * "com.a/com.a.L:com.b/.M". Each entry is unflattened, and only its package is compared with
     * this app's package.
     */
    private val isNotificationListenerEnabled: Boolean
        get() {
            val flat = Settings.Secure.getString(
                context.contentResolver, "enabled_notification_listeners"
            )
            if (flat != null) {
                val names = flat.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (name in names) {
                    // A malformed entry unflattens to null and is skipped, not treated as a match.
                    val cn: ComponentName? = ComponentName.unflattenFromString(name)
                    if (cn != null) {
                        if (TextUtils.equals(context.packageName, cn.packageName)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

    /**
     * If a request is already pending, the new caller is answered as denied at once and the
     * earlier request is left in place.
     */
    fun requestPermission(type: PermissionType, callback: ResultListener) {
        if (pendingCallback != null) {
            callback.onDenied()
            return
        }
        pendingCallback = callback
        when (type) {
            PermissionType.systemAlertWindow -> openOverlaySettings()
            PermissionType.usageAccess -> openUsageAccessSettings()
            PermissionType.notification -> requestNotificationPermission()
            PermissionType.notificationAccess -> openNotificationListenerSettings()
            PermissionType.camera -> requestCameraPermission()
            PermissionType.ignoreBatteryOptimizations -> openBatteryOptimizationSettings()
            PermissionType.autoStart -> openAutoStartSettings()
        }
    }

    /**
     * awaitingResult must be set before returnToApp runs, because returnToApp does nothing while
     * it is false. Its first check runs right away, and later checks are posted.
     */
    fun openOverlaySettings() {
        if (activity != null) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            // With FLAG_ACTIVITY_NO_HISTORY, the settings screen is not kept in the back stack
            // once the user leaves it.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.data = Uri.parse("package:" + context.packageName)
            awaitingResult = true
            activity!!.startActivityForResult(intent, REQUEST_CODE_OVERLAY)
            postRefreshDelayed(PermissionType.systemAlertWindow)
            returnToApp(PermissionType.systemAlertWindow)
        } else {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    fun openUsageAccessSettings() {
        if (activity != null) {
            val intent = Intent()
            intent.action = Settings.ACTION_USAGE_ACCESS_SETTINGS
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.data = Uri.parse("package:" + context.packageName)
            awaitingResult = true
            activity!!.startActivityForResult(intent, REQUEST_CODE_USAGE)
            postRefreshDelayed(PermissionType.usageAccess)
            returnToApp(PermissionType.usageAccess)
        } else {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    fun requestNotificationPermission() {
        // From API 33, POST_NOTIFICATIONS is a runtime permission that needs a dialog. Below that,
        // the current enabled state answers the request at once with no UI.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                pendingCallback?.onResult(true)
                pendingCallback = null
            } else {
                // On API 33 and above, a null activity throws here. The RuntimeException catch in
                // onMethodCall then answers the request as denied.
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_CODE_POST_NOTIFICATION
                )
            }
        } else {
            val nc = NotificationManagerCompat.from(context)
            pendingCallback?.onResult(nc.areNotificationsEnabled())
            pendingCallback = null
        }
    }

    fun openNotificationListenerSettings() {
        if (activity != null) {
            val intent = Intent()
            // The action is given as a raw string and has no package data, so the screen lists all
            // notification listeners.
            intent.action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            awaitingResult = true
            activity!!.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_ACCESS)
            postRefreshDelayed(PermissionType.notificationAccess)
            returnToApp(PermissionType.notificationAccess)
        } else {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    /**
     * The result comes back through onRequestPermissionsResult with REQUEST_CODE_CAMERA.
     */
    fun requestCameraPermission() {
        if (activity != null) {
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CODE_CAMERA
            )
        } else {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        this.binding = binding
        addActivityListeners()
    }

    /**
     * The activity detaches for a configuration change, so listeners are removed and posted
     * overlay or polling work is cancelled. pendingCallback is kept, and
     * onReattachedToActivityForConfigChanges registers the listeners again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        removeListeners()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
        removeListeners()
        handler.removeCallbacksAndMessages(null)
    }

    private fun addActivityListeners() {
        binding?.addActivityResultListener(this)
        binding?.addRequestPermissionsResultListener(this)
    }

    /**
     * The listeners are removed before binding is cleared. Once binding is null, the safe calls
     * here would do nothing.
     */
    private fun removeListeners() {
        binding?.removeActivityResultListener(this)
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
    }

    /**
     * Clearing awaitingResult first stops the returnToApp polling loop. The answer is the
     * re-checked state; resultCode and data are not read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        awaitingResult = false
        val type: PermissionType = when (requestCode) {
            REQUEST_CODE_OVERLAY -> PermissionType.systemAlertWindow
            REQUEST_CODE_USAGE -> PermissionType.usageAccess
            REQUEST_CODE_POST_NOTIFICATION -> PermissionType.notification
            REQUEST_CODE_NOTIFICATION_ACCESS -> PermissionType.notificationAccess
            REQUEST_CODE_AUTO_START -> PermissionType.autoStart
            REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS -> PermissionType.ignoreBatteryOptimizations
            // Another plugin's or the activity's own request: left to its owner.
            else -> return false
        }
        val granted = isPermissionGranted(type)
        pendingCallback?.onResult(granted)
        pendingCallback = null
        // The receiver is told only when usage access was actually granted, not when it was
        // denied.
        if (type == PermissionType.usageAccess && granted) {
            ComponentReceiver.onUsageAccessGranted(context)
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // The answer comes from re-reading the current state, not from grantResults. Another
        // owner's code is left to it; a mismatched permission or an empty array ends the pending
        // request as denied.
        if (requestCode != REQUEST_CODE_POST_NOTIFICATION && requestCode != REQUEST_CODE_CAMERA) return false
        // Both branches check that the first requested permission matches the code. An empty
        // permissions array, which can happen when the request is interrupted, falls through to
        // onDenied.
        if (requestCode == REQUEST_CODE_POST_NOTIFICATION && permissions.isNotEmpty() && permissions[0] == Manifest.permission.POST_NOTIFICATIONS) {
            val granted = isNotificationAllowed(context)
            pendingCallback?.onResult(granted)
        } else if (requestCode == REQUEST_CODE_CAMERA && permissions.isNotEmpty() && permissions[0] == Manifest.permission.CAMERA) {
            val granted = hasCameraPermission()
            pendingCallback?.onResult(granted)
        } else {
            pendingCallback?.onDenied()
        }
        // The callback is cleared on every handled code, including the denied path, so the next
        // request can start.
        pendingCallback = null
        return true
    }

    /**
     * For brands outside the two listed groups, the intent carries only flags and package data,
     * with no component or action.
     */
    private fun openAutoStartSettings() {
        val intent = Intent()
        when (NativePlugin.getBrand()) {
            "xiaomi", "redmi" -> {
                intent.component = ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
            }
            "itel", "tecno", "infinix" -> intent.component = ComponentName(
                "com.transsion.phonemaster",
                "com.cyin.himgr.autostart.AutoStartActivity"
            )
        }
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        intent.data = Uri.parse("package:" + context.packageName)
        // A failure to launch answers the request as denied.
        try {
            // A null activity throws here too, and the broad catch below turns it into a denied
            // answer.
            activity!!.startActivityForResult(intent, REQUEST_CODE_AUTO_START)
            postRefreshDelayed(PermissionType.autoStart)
            returnToApp(PermissionType.autoStart)
        } catch (e: Exception) {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    /**
     * Unlike the other settings flows, this one does not set awaitingResult or call returnToApp.
     * The answer arrives only through onActivityResult, and the overlay is shown only for one
     * brand group.
     */
    private fun openBatteryOptimizationSettings() {
        if (activity != null) {
            val intent =
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            intent.data = Uri.parse("package:" + context.packageName)
            activity!!.startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS)
            when (NativePlugin.getBrand()) {
                "xiaomi", "redmi" -> {
                    postRefreshDelayed(PermissionType.ignoreBatteryOptimizations)
                }
            }
        } else {
            pendingCallback?.onDenied()
            pendingCallback = null
        }
    }

    private fun postRefreshDelayed(type: PermissionType) {
        // Waits 500 ms so the overlay is shown after the launched screen has had time to appear.
        handler.postDelayed({ OverlayManager.getInstance().show(type) }, 500)
    }

    // Polls until the permission is granted, then brings the app back to the front.
    private fun returnToApp(type: PermissionType) {
        // Checks every 50 ms while waiting. For example, a grant made 3 seconds after launch is
        // seen after about 60 checks. Polling stops when awaitingResult is cleared or the activity
        // is gone.
        if (awaitingResult) {
            if (isPermissionGranted(type) && activity != null) {
                val intent = Intent()
                intent.component = NativePlugin.getLaunchComponent(context)
                // FLAG_ACTIVITY_CLEAR_TOP brings the existing launch activity back to the front
                // and removes any activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                try {
                    activity?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }

                // awaitingResult is reset even when the launch activity is not found, so the loop
                // ends either way.
                awaitingResult = false
            } else {
                if (activity != null) {
                    handler.postDelayed({ returnToApp(type) }, 50)
                }
            }
        }
    }

    companion object {
        fun canDrawOverlay(context: Context): Boolean {
            return Settings.canDrawOverlays(context)
        }

        fun isUsageAccessGranted(context: Context): Boolean {
            val appOpsManager =
                context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
            // MODE_DEFAULT means the app op defers to the permission, so the manifest permission
            // check decides. Any other mode counts as granted only if it is MODE_ALLOWED.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
            }
            return mode == AppOpsManager.MODE_ALLOWED
        }

        fun isNotificationAllowed(context: Context): Boolean {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        /**
         * Brands outside both listed groups always report allowed.
         */
        fun isAutoStartAllowed(context: Context): Boolean {
            var allowed = true
            when (NativePlugin.getBrand()) {
                "xiaomi", "redmi" -> allowed = isAutoStartOpAllowed(context)
                "itel", "tecno", "infinix" -> allowed =
                    PrefHelper.getInstance(context).isAutoStartPermissionAuthorized
            }
            return allowed
        }

        // Queries a hidden app op through reflection; any failure counts as allowed.
        private fun isAutoStartOpAllowed(context: Context): Boolean {
            // The op code is passed as an int to the three-argument checkOpNoThrow overload, which
            // is looked up by name and invoked reflectively.
            val op = 10008
            try {
                val appOpsManager =
                    context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val mode = AppOpsManager::class.java.getMethod(
                    "checkOpNoThrow", *arrayOf<Class<*>>(
                        Int::class.javaPrimitiveType!!,
                        Int::class.javaPrimitiveType!!,
                        String::class.java
                    )
                ).invoke(
                    appOpsManager,
                    op,
                    Process.myUid(),
                    context.applicationContext.packageName
                ) as Int
                return mode == AppOpsManager.MODE_ALLOWED
            } catch (ignore: Exception) {
            }
            return true
        }

        /**
         * Each code maps a launched screen or dialog back to its PermissionType in the result
         * listeners. The codes must stay distinct from one another and from codes used by other
         * listeners on the same activity.
         */
        private const val REQUEST_CODE_OVERLAY = 100
        private const val REQUEST_CODE_USAGE = 101
        private const val REQUEST_CODE_POST_NOTIFICATION = 102
        private const val REQUEST_CODE_NOTIFICATION_ACCESS = 103
        private const val REQUEST_CODE_CAMERA = 104
        private const val REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATIONS = 105
        private const val REQUEST_CODE_AUTO_START = 106
    }
}
