/*
 * Builds a NativeAdPlatformView for each Flutter platform-view request, with creation arguments
 * decoded by StandardMessageCodec.
 */
package app.ads.manager

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeAdViewFactory(private val messenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The arguments are cast to a map without checks. The non-null assertion on context throws
        // if Flutter passes none.
        @Suppress("UNCHECKED_CAST")
        val params = args as Map<String, Any>?
        return NativeAdPlatformView(context!!, messenger, viewId, params)
    }
}
