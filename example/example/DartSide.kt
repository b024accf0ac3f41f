package example

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import net.obnolin.applocker.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example host: it plays the Flutter engine and the Dart UI, which can't be had here. Under
 * Robolectric, Android starts MainApp and MainActivity with its plugins; then each line of standard
 * input, `<channel> <method> <json arguments>`, goes through the Flutter stand-in's messenger as
 * Dart would send it. Each reply and each call the app makes back to Dart is printed.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        messenger.dartListener = { channel, method, arguments -> println("<- $channel $method $arguments") }
        idle()
        for (line in generateSequence(::readLine)) {
            val parts = line.trim().split(" ", limit = 3)
            if (parts.size < 2) continue
            var reply: String? = null
            val arguments = fromJson(JSONObject(parts.getOrElse(2) { "{}" }))
            println("-> ${parts[0]} ${parts[1]} $arguments")
            messenger.sendFromDart(parts[0], parts[1], arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode $errorMessage"
                }
                override fun notImplemented() { reply = "not implemented" }
            })
            // Replies may come from other threads; a call that never replies is told after 3 s.
            val end = System.currentTimeMillis() + 3000
            while (reply == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
            println("   ${reply ?: "no reply"}")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** JSON to the plain values Flutter's codec hands a plugin: maps, lists, Int/Long, Double, String. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
