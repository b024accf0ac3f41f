// Stand-in for Flutter's FlutterFragmentActivity: a FragmentActivity that makes a FlutterEngine in
// onCreate and hands it to configureFlutterEngine, where the app adds its plugins; new intents and
// activity/permission results go on to the listeners the plugins added. No Flutter UI is drawn.
package io.flutter.embedding.android

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : FragmentActivity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        flutterEngine.activityPluginBinding.newIntentListeners.toList().forEach { it.onNewIntent(intent) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine.activityPluginBinding.activityResultListeners.toList()
            .forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        flutterEngine.activityPluginBinding.requestPermissionsResultListeners.toList()
            .forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
