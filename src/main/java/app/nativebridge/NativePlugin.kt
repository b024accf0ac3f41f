/*
 * Connects a Flutter method channel to Android features and to the app's preference, config and
 * tracking helpers. These features are switching between two launcher entries, listing launchable
 * apps with Base64 PNG icons, biometric prompts, camera capture into a vault file and the app
 * settings screen. Calls enter through onMethodCall, which picks a branch by method name and
 * answers through the given Result, either at once or later. The context is set in
 * onAttachedToEngine and must exist before any call, and the fingerprint, camera and settings
 * branches also need an attached activity. Camera and settings keep their Result in pendingResult
 * until onActivityResult answers it, while fingerprint replies travel inside a
 * FingerprintCallback.
 */
package app.nativebridge

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import app.intruder.EventType
import app.intruder.PictureManager
import app.tracking.CleanerPrefs
import app.tracking.DebugLog
import app.tracking.EventTracker
import app.tracking.OrganicFeature
import app.tracking.StorageInfo
import config.local.LocalConfig
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.R
import net.obnolin.applocker.service.AppUsageService
import net.obnolin.applocker.service.EventBus
import net.obnolin.applocker.touch.TouchService
import net.obnolin.applocker.utils.NotificationHelper
import net.obnolin.applocker.utils.PrefHelper
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class NativePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    /**
     * The current host activity. It is null before attachment and between detachment and
     * reattachment, so each branch using it tests for null, uses a safe call or catches the
     * failure.
     */
    private var activity: Activity? = null
    /**
     * Replaced on every attach but not cleared on detach, so removeActivityListeners still reaches
     * the last binding.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Application context from the engine binding, so it outlives activity recreation. It is
     * lateinit, so any use before onAttachedToEngine throws.
     */
    private lateinit var context: Context
    /**
     * Result parked by the camera flow (request 200) and the settings flow (request 201). Only one
     * can wait at a time: starting a second flow before the first returns overwrites it, and the
     * earlier Result is no longer answered here.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Absolute path of the file made for the latest camera launch, sent back on RESULT_OK and left
     * set afterwards.
     */
    private var pendingImagePath: String? = null
    companion object Helpers {
        /**
         * Reads the stored icon choice: true picks the calculator entry, false the main one, which
         * matches the component that switchLauncherIcon enables for the same value.
         */
        fun getLaunchComponent(context: Context): ComponentName {
            val applicationContext = context.applicationContext
            val isCalculatorIcon = PrefHelper.getInstance(applicationContext).isCalculatorIcon
            return if (isCalculatorIcon) getCalculatorComponent(context) else getMainComponent(
                context
            )
        }

        /**
         * The component builders pair the context's package with a fixed activity class name,
         * which must name a component the app declares for enabling or disabling it to work.
         */
        fun getMainComponent(context: Context): ComponentName {
            return ComponentName(context, "net.obnolin.applocker.MainActivity")
        }

        fun getCalculatorComponent(context: Context): ComponentName {
            return ComponentName(context, "net.obnolin.applocker.CalculatorActivity")
        }

        /**
         * Returns null only when the package is not installed; any icon found is rendered at the
         * fixed size of drawToBitmap.
         */
        fun getAppIconBitmap(context: Context, packageName: String): Bitmap? {
            val packageManager = context.packageManager
            return try {
                val appIcon = packageManager.getApplicationIcon(packageName)
                drawToBitmap(appIcon)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /**
         * PNG is lossless, so the quality of 100 has no effect. NO_WRAP keeps the Base64 text on
         * one line with no newline characters, so it travels as a plain map value over the
         * channel.
         */
        fun encodeBitmapToBase64(bitmap: Bitmap): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(byteArray, Base64.NO_WRAP)
        }

        /**
         * Every icon is stretched to a fixed 200 by 200 canvas whatever its own size, so a 96 by
         * 144 drawable fills all 200 by 200 and loses its aspect ratio. ARGB_8888 keeps
         * transparency at 4 bytes per pixel, 160000 bytes per bitmap.
         */
        fun drawToBitmap(drawable: Drawable): Bitmap {
            val width = 200
            val height = 200
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        // Load Bitmap
        fun loadAppIconBitmap(packageName: String): Bitmap? {
            val context: Context = MainApp.getInstance()
            val packageManager = context.packageManager
            return try {
                val drawable = packageManager.getApplicationIcon(packageName)
                val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
                bitmap
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /**
         * Lower-cased so callers can compare against lower-case brand names.
         */
        fun getBrand(): String {
            return Build.BRAND.lowercase(Locale.getDefault())
        }

        /**
         * True only when weak biometrics are both supported and enrolled; canAuthenticate, by
         * contrast, also accepts hardware with nothing enrolled.
         */
        fun isFingerprintAvailable(): Boolean {
            val biometricManager = BiometricManager.from(MainApp.getInstance())
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        }
    }

    /**
     * Takes the context and registers this object as the channel handler, so the engine must
     * attach before any method call arrives.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "net.obnolin/native_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "switchAppIcon" -> {
                // A missing argument counts as false and restores the main icon.
                val isCalculatorIcon: Boolean = call.argument("isCalculator") ?: false
                // The choice is stored before the components change, so getLaunchComponent reports
                // the new entry from here on.
                PrefHelper.getInstance(context).isCalculatorIcon = isCalculatorIcon
                switchLauncherIcon(isCalculatorIcon)
                // Services are restarted after the component switch, within the same call, before
                // the reply.
                restartBackgroundServices()
                result.success(null)
            }

            "getInstalledApps" -> {
                // The reply is sent from the main thread, as channel results require. The
                // collection, with its icon rendering, runs on an IO thread meanwhile.
                CoroutineScope(Dispatchers.Main).launch {
                    val appsList = withContext(Dispatchers.IO) { collectInstalledApps() } // This does the heavy lifting
                    result.success(appsList)
                }
            }

            "getBrand" -> {
                result.success(getBrand())
            }

            "getAppName" -> {
                result.success(context.getString(R.string.app_name))
            }

            "requestFingerprint" -> {
                authenticateFingerprint(result)
            }

            "isFingerprintEnabled" -> {
                result.success(isFingerprintAvailable())
            }

            "isSupportFingerprint" -> {
                result.success(canAuthenticate())
            }

            "openAppSetting" -> {
                openAppSettings(result)
            }

            "setLocalConfigValue" -> {
                val name = call.argument<String>("name")
                val value = call.argument<String>("value")
                // A missing name ignores the call, and a null value is stored as an empty string;
                // the reply is null in every case.
                if (name != null) {
                    LocalConfig.setConfigValue(context, name, value ?: "")
                }
                result.success(null)
            }

            "getAndroidLocalConfigValue" -> {
                val name = call.argument<String>("name")
                if (name != null) {
                    // Only names listed in LocalConfig.items are read. Any other name, or no name
                    // at all, answers null rather than a stored value.
                    if (LocalConfig.items.none { it.name == name }) {
                        result.success(null)
                    } else {
                        result.success(LocalConfig.getConfigValue(context, name, false))
                    }
                } else {
                    result.success(null)
                }
            }

            "setFeatureRecommendationPushOn" -> {
                setFeatureRecommendationPush(call, result)
            }

            "setTestingFeatures" -> {
                setTestingFeatures(call, result)
            }

            "isLimitedUser" -> {
                result.success(OrganicFeature.isOrganic(context))
            }

            "recordInterstitialEcpm" -> {
                recordInterstitialEcpm(call, result)
            }

            "recordFbRevenue" -> {
                recordFbRevenue(call, result)
            }

            "reportAvailableStorageEvent" -> {
                reportAvailableStorage(result)
            }

            "closeActivity" -> {
                activity?.finish()
                result.success(null)
            }

            "showRetentionNotification" -> {
                // With notifications disallowed the call still succeeds with null, and nothing is
                // shown or logged.
                if (!PermissionPlugin.isNotificationAllowed(context)) {
                    result.success(null)
                } else {
                    // All six arguments are required: each !! throws on a missing argument before
                    // any notification or reply. id arrives as a Number because the Dart codec
                    // sends small ints as Integer and larger ones as Long.
                    val channelId = call.argument<String>("channelId")!!
                    val channelName = call.argument<String>("channelName")!!
                    val id = call.argument<Number>("id")!!.toInt()
                    val title = call.argument<String>("title")!!
                    val body = call.argument<String>("body")!!
                    val button = call.argument<String>("button")!!
                    NotificationHelper.showRetentionNotification(
                        context,
                        channelId,
                        channelName,
                        id,
                        title,
                        body,
                        button
                    )
                    // Logged only after the notification was handed to NotificationHelper.
                    EventTracker.logEventAppContext("morefeature_notification_show")
                    result.success(null)
                }
            }

            "pickMediaFromCamera" -> {
                pickMediaFromCamera(result)
            }

            "isBadDevice" -> {
                result.success(StorageInfo.isLowEndDevice())
            }

            "setCleaningTime" -> {
                val time = call.argument<Long>("time")
                // A missing time leaves the stored cleaning time unchanged.
                if (time != null) {
                    CleanerPrefs.setLastCleaningTime(context, time)
                }
                result.success(null)
            }

            "setInstallVersion" -> {
                val version = call.argument<String>("version")
                if (version != null) {
                    DebugLog.logDebug("NativePlugin LogEvent setInstallVersion: $version")
                    PrefHelper.getInstance(context).setAppInstallVersion(version)
                }
                result.success(null)
            }

            "setInstallTime" -> {
                val time = call.argument<Long>("time")
                if (time != null) {
                    // Install time is write-once: it is stored only while the saved value is still
                    // 0, so later calls with another time are ignored.
                    if (PrefHelper.getInstance(context).appInstallTime == 0L) {
                        PrefHelper.getInstance(context).appInstallTime = time
                    }
                }
                result.success(null)
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops dispatching calls to this object; the channel field itself stays set.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        // The result listener is registered on every attach, including reattach after a
        // configuration change, since both detach paths remove it.
        registerActivityListeners()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        removeActivityListeners()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattach reuses the normal attach path, storing the new activity and binding and
        // registering the listener again.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
        removeActivityListeners()
    }

    private fun registerActivityListeners() {
        activityBinding?.addActivityResultListener(this)
    }

    private fun removeActivityListeners() {
        activityBinding?.removeActivityResultListener(this)
    }

    // Fingerprint Logic
    private fun authenticateFingerprint(result: MethodChannel.Result) {
        // The type test also covers a null activity. BiometricPrompt needs a FragmentActivity;
        // without one, the reply comes at once as the two-element list of false and the failure
        // text, the same shape every fingerprint reply uses.
        if (activity !is FlutterFragmentActivity) {
            result.success(
                listOf(
                    false,
                    context.getString(R.string.fingerprint_failed)
                )
            )
            return
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getText(R.string.fingerprint_title))
            .setSubtitle(context.getText(R.string.fingerprint_subtitle))
            .setNegativeButtonText(context.getText(R.string.fingerprint_negative_button))
            .build()

        // The callback holds the result. Every callback path replies once and then clears it, so
        // later callbacks from the same prompt find null and send nothing, since a channel result
        // takes only one reply.

        val biometricPrompt = BiometricPrompt(
            activity as FragmentActivity,
            ContextCompat.getMainExecutor(context),
            FingerprintCallback(result, this)
        )

        // Returns without replying; the Result is answered later by FingerprintCallback.
        biometricPrompt.authenticate(promptInfo)
    }

    // Switch Launcher Icon
    private fun switchLauncherIcon(isCalculator: Boolean) {
        val mainComponent = getMainComponent(context)
        val calculatorComponent = getCalculatorComponent(
            context
        )
        // The new entry is enabled before the old one is disabled, so at no step are both entries
        // off. DONT_KILL_APP keeps the process running through each change.
        if (isCalculator) {
            enableComponent(calculatorComponent)
            disableComponent(mainComponent)
        } else {
            enableComponent(mainComponent)
            disableComponent(calculatorComponent)
        }
    }

    private fun enableComponent(component: ComponentName) {
        context.packageManager.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    private fun disableComponent(component: ComponentName) {
        context.packageManager.setComponentEnabledSetting(
            component,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Returns one map per app with the keys app_name, package_name and app_icon. The
     * getInstalledApps branch runs it on an IO thread because it renders and encodes every icon.
     */
    private fun collectInstalledApps(): List<Map<String, String>> {
        val pm: PackageManager = context.packageManager
        val packages: List<PackageInfo> = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        val appList: MutableList<Map<String, String>> = ArrayList()
        for (pkg in packages) {
            // This app and every package without a launcher intent are left out, such as packages
            // that offer no launchable activity.
            if (pkg.packageName == context.packageName || pm.getLaunchIntentForPackage(pkg.packageName) == null) continue
            val appInfo: ApplicationInfo = pkg.applicationInfo ?: continue

            // Disabled apps are skipped even when they have a launch intent.
            if (!appInfo.enabled) continue

            var appIcon: String? = null
            try {
                val icon = pm.getApplicationIcon(pkg.packageName)
                appIcon = encodeBitmapToBase64(drawToBitmap(icon))
            } catch (ignored: PackageManager.NameNotFoundException) {
            }

            // appIcon stays null only when the package lookup failed between listing and icon
            // loading; such an app is dropped rather than sent without an icon.
            if (appIcon == null) continue
            val appData: MutableMap<String, String> = HashMap()
            appData["app_name"] = appInfo.loadLabel(pm).toString()
            appData["package_name"] = pkg.packageName
            appData["app_icon"] = appIcon
            appList.add(appData)
        }
        return appList
    }

    /**
     * A rejected finger leaves the prompt open and is not answered: Dart hears only the later
     * success or error of this prompt.
     */
    private class FingerprintCallback internal constructor(
        private var pendingResult: MethodChannel.Result?, private val plugin: NativePlugin
    ) : BiometricPrompt.AuthenticationCallback() {
        /**
         * Maps the error code to one of four messages: timeout, both lockout kinds to lockout,
         * negative button and user cancel to canceled, and any other code to the generic failure.
         * Every branch sends false as the first element.
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            if (errorCode == BiometricPrompt.ERROR_TIMEOUT) {
                pendingResult?.success(
                    listOf(
                        false,
                        plugin.context.getString(R.string.fingerprint_timeout)
                    )
                )
            } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                pendingResult?.success(
                    listOf(
                        false,
                        plugin.context.getString(R.string.fingerprint_lockout)
                    )
                )
            } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                pendingResult?.success(
                    listOf(
                        false,
                        plugin.context.getString(R.string.fingerprint_canceled)
                    )
                )
            } else {
                pendingResult?.success(
                    listOf(
                        false,
                        plugin.context.getString(R.string.fingerprint_failed)
                    )
                )
            }
            // Cleared so any later callback from this prompt finds null and sends no second reply.
            pendingResult = null
        }

        /**
         * Success is the only path that sends true.
         */
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            pendingResult?.success(
                listOf(
                    true, plugin.context.getString(R.string.fingerprint_succeeded)
                )
            )
            pendingResult = null
        }
    }

    private fun restartBackgroundServices() {
        // The stored notification item count is broadcast on the EventBus before the services
        // restart.
        val size = PrefHelper.getInstance(context).notificationItemList.size
        EventBus.getInstance().dispatch(EventType.Notification, size)
        // AppUsageService is stopped and then started only when isServiceRunning reports it
        // stopped, so no second start is issued while it still runs.
        AppUsageService.stopService(context)
        if (!AppUsageService.isServiceRunning(context)) {
            AppUsageService.startService(context)
        }

        // TouchService is always stopped but started again only when isMoveMonitoring is set, so a
        // switch also leaves it off when that setting is off.
        TouchService.stopTouchService(context)
        if (PrefHelper.getInstance(context).isMoveMonitoring) {
            if (!TouchService.isServiceRunning(context)) {
                TouchService.startTouchService(context)
            }
        }
    }

    private fun canAuthenticate(): Boolean {
        val biometricManager = BiometricManager.from(context)
        val authenticationCheck =
            biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )

        // BIOMETRIC_ERROR_NONE_ENROLLED also counts, so true means the device can do weak
        // biometrics even if the user has enrolled nothing yet.
        return authenticationCheck == BiometricManager.BIOMETRIC_SUCCESS || authenticationCheck == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
    }

    private fun pickMediaFromCamera(result: MethodChannel.Result) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no camera app to handle the intent, or no activity to launch from, the reply is
        // null at once and nothing is created or stored.
        if (intent.resolveActivity(context.packageManager) == null || activity == null) {
            result.success(null)
            return
        }
        // The target file is created before launch and its path kept for onActivityResult; the
        // camera writes into it through EXTRA_OUTPUT.
        val photoFile = PictureManager.getInstance(context).createVaultFile()
        pendingImagePath = photoFile.absolutePath

        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException unless a FileProvider with this authority covers the file's
        // directory.
        val authority = context.packageName + ".fileprovider"
        val photoUri = FileProvider.getUriForFile(context, authority, photoFile)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

        // Parked only after the file and URI exist; request code 200 ties the answer to
        // onActivityResult.
        pendingResult = result
        activity!!.startActivityForResult(intent, 200)
    }

    /**
     * Request codes 200 and 201 belong to this plugin. Returning true marks them handled, while
     * false leaves every other code to other listeners.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            // camera capture
            200 -> {
                // On RESULT_OK the reply is the vault file path; on cancel or any other result
                // code it is null.
                if (resultCode == Activity.RESULT_OK) {
                    pendingResult?.success(pendingImagePath)
                } else {
                    pendingResult?.success(null)
                }
                pendingResult = null
                return true
            }

            // app settings screen
            201 -> {
                // The settings flow always replies null whatever resultCode holds, only signalling
                // that the screen was left.
                pendingResult?.success(null)
                pendingResult = null
                return true
            }

            else -> return false
        }
    }

    /**
     * Opens this app's details page through a package URI. On any exception, including a null
     * activity hitting the !! operator, the parked Result is cleared and null is sent at once.
     */
    private fun openAppSettings(result: MethodChannel.Result) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            val uri = Uri.parse("package:" + context.packageName)
            intent.data = uri
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            // Parked before the launch so the catch can clear it if the launch throws.
            pendingResult = result
            activity!!.startActivityForResult(intent, 201)
        } catch (_: Exception) {
            pendingResult = null
            result.success(null)
        }
    }

    private fun recordFbRevenue(call: MethodCall, result: MethodChannel.Result) {
        call.argument<Double>("value")
        result.success(null)
    }

    private fun recordInterstitialEcpm(call: MethodCall, result: MethodChannel.Result) {
        // Revenue is added only when value is a non-null Double; the reply is null either way.
        call.takeIf {
            call.argument<Double>("value") != null
        }?.run {
            PrefHelper.getInstance(context)
                .addInterstitialRevenue(call.argument<Double>("value")!!)
        }
        result.success(null)
    }

    private fun reportAvailableStorage(result: MethodChannel.Result) {
        // The event name is the fixed prefix with StorageInfo's tier appended.
        EventTracker.logEventAppContext("available_storage_percent_${StorageInfo.getStorageTier()}")
        result.success(null)
    }

    private fun setFeatureRecommendationPush(call: MethodCall, result: MethodChannel.Result) {
        val isEnabled = call.argument<Boolean>("isEnabled")
        // A missing flag leaves the stored setting unchanged; the reply is null either way.
        if (isEnabled != null) {
            PrefHelper.getInstance(context).setFeatureRecommendationPushEnabled(isEnabled)
        }
        result.success(null)
    }

    private fun setTestingFeatures(call: MethodCall, result: MethodChannel.Result) {
        val isEnabled = call.argument<Boolean>("isEnabled")
        // A missing flag leaves OrganicFeature untouched; the reply is null either way.
        if (isEnabled != null) {
            OrganicFeature.setFeatureEnabled(context, isEnabled)
        }
        result.success(null)
    }
}
