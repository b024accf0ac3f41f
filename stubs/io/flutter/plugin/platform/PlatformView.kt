// Stand-in for Flutter's PlatformView, PlatformViewFactory and PlatformViewRegistry: the registry
// keeps each factory by view type, and the Dart side creates a view through createView.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when a factory is already registered under [viewType]. */
    fun registerViewFactory(viewType: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewType, factory) == null

    /** The Dart side: creates view [id] of [viewType] with its creation [args]. */
    fun createView(context: Context, viewType: String, id: Int, args: Any?): PlatformView =
        factories.getValue(viewType).create(context, id, args)
}
