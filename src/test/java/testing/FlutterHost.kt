package testing

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import net.obnolin.applocker.MainActivity
import net.obnolin.applocker.lock.LockAppActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Dart side in tests: Android starts MainApp and MainActivity, which registers the
 * plugins; calls go through the Flutter stand-in's messenger as Dart sends them.
 */
class FlutterHost {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** Each call the app made to Dart: channel, method, arguments. */
    val toDart = mutableListOf<Triple<String, String, Any?>>()

    init {
        messenger.dartListener = { channel, method, arguments -> toDart += Triple(channel, method, arguments) }
    }

    class Reply : MethodChannel.Result {
        var replied = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false
        override fun success(result: Any?) { replied = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replied = true; this.errorCode = errorCode
        }
        override fun notImplemented() { replied = true; notImplemented = true }
    }

    /** Sends one call and runs the main looper until it replies (or 3 s pass). */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        messenger.sendFromDart(channel, method, arguments, reply)
        val end = System.currentTimeMillis() + 3000
        while (!reply.replied && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
        idle()
        return reply
    }

    /** The app goes to the background and the lock screen shows over [packageName]. */
    fun openLockScreen(packageName: String = "com.bank"): ActivityController<LockAppActivity> {
        controller.pause().stop()
        val intent = Intent(activity, LockAppActivity::class.java).putExtra("package_name", packageName)
        return Robolectric.buildActivity(LockAppActivity::class.java, intent).setup()
    }

    companion object {
        const val LOCK = "net.obnolin/lock_plugin"
        const val NATIVE = "net.obnolin/native_plugin"
        const val PERMISSION = "net.example/permission_plugin"
        const val ADS = "blaze_ads"
        const val SIM = "blaze"

        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
