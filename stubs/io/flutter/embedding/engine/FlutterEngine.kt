// Stand-in for Flutter's FlutterEngine: no Dart runs; it holds the messenger the Dart side uses,
// the platform view registry and the activity binding, and attaches the plugins added to it.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor()
    val platformViewRegistry = PlatformViewRegistry()
    val activityPluginBinding = ActivityPluginBinding(activity)
    val plugins = Plugins(
        FlutterPlugin.FlutterPluginBinding(activity.applicationContext, dartExecutor.binaryMessenger, platformViewRegistry)
    )

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins(private val binding: FlutterPlugin.FlutterPluginBinding) {
        fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(binding)
            if (plugin is ActivityAware) plugin.onAttachedToActivity(activityPluginBinding)
        }
    }
}
