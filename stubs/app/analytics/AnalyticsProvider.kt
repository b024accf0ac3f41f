// Stand-in for Firebase Analytics (the Firebase service can't be had here): each event is logged
// with android.util.Log under the tag "AnalyticsProvider".
package app.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

object AnalyticsProvider {
    fun getAnalytics(context: Context): AnalyticsProvider = this

    fun logEvent(name: String, params: Bundle?) {
        Log.i("AnalyticsProvider", "logEvent: $name ${params ?: ""}")
    }
}
