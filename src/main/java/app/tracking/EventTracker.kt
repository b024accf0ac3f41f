/*
 * Sends each event to both AppsFlyer and AnalyticsTracker; logEventAppContext does the same, using
 * the MainApp instance as the context.
 */
package app.tracking

import android.content.Context
import net.obnolin.applocker.MainApp

object EventTracker {

    fun logEvent(context: Context, eventName: String, analyValues: Map<String, Any>? = null) {
        // AppsFlyer gets the name only; analyValues go just to AnalyticsTracker.
        AppsFlyerHelper.logEvent(context, eventName)
        AnalyticsTracker.trackEvent(eventName, analyValues)
    }

    fun logEventAppContext(eventName: String, analyValues: Map<String, Any>? = null) {
        logEvent(MainApp.getInstance(), eventName, analyValues)
    }
}
