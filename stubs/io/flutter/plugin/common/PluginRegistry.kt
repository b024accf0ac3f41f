// Stand-in for Flutter's PluginRegistry listener types, which plugins add to ActivityPluginBinding.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }

    interface NewIntentListener {
        fun onNewIntent(intent: Intent): Boolean
    }
}
