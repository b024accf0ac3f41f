// Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here). It routes method
// calls by channel name between the app's MethodChannels and the Dart side, which here is a host
// or test calling sendFromDart and setting dartListener. Arguments and replies pass as plain
// objects (no codec).
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: gets each invokeMethod the app makes, as (channel, method, arguments). */
    var dartListener: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /**
     * The Dart side: calls [method] on [channel]. The reply comes through [result]: notImplemented
     * when no handler is set on the channel, error("error", message, stack trace) when the handler
     * throws, as Flutter's MethodChannel does.
     */
    fun sendFromDart(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, e.stackTraceToString())
        }
    }

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun sendToDart(channel: String, method: String, arguments: Any?) {
        dartListener?.invoke(channel, method, arguments)
    }
}
