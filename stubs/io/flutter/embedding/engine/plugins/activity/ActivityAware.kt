// Stand-in for Flutter's ActivityAware and ActivityPluginBinding. The binding holds the listeners
// plugins add; the activity hands its results and new intents to them.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
    /**
     * A list keeps a listener that is added twice and gets it called twice, unlike Flutter's own
     * binding, which keeps these listeners in sets.
     */
    val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()
    val requestPermissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()
    val newIntentListeners = mutableListOf<PluginRegistry.NewIntentListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.remove(listener)
    }

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        requestPermissionsResultListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        requestPermissionsResultListeners.remove(listener)
    }

    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener) {
        newIntentListeners.add(listener)
    }
}
