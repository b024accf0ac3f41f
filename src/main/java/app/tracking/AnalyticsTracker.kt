package app.tracking

import android.os.Bundle
import app.analytics.AnalyticsProvider
import app.core.ConfigSource
import remoteconfig.RemoteConfigClient

/**
 * Central event tracking service:
 * - Checks remote config for conditional event suffix
 * - Logs to Firebase Analytics and console
 * - Handles ad impression tracking
 */
object AnalyticsTracker {

    /**
     * An IllegalStateException from the lookup or the log call drops the event silently. Other
     * exceptions reach the caller.
     */
    fun logEvent(eventName: String, params: Map<String, Any>? = null) {
        try {
            val analytics = AnalyticsProvider.getAnalytics(ConfigSource.context)

            if (params == null) {
                analytics.logEvent(eventName, null)
                DebugLog.logDebug("LogEvent: $eventName")
            } else {
                analytics.logEvent(eventName, Bundle().apply { params.forEach { putString(it.key, it.value.toString()) } })
                // Entries print as key=value joined by commas, e.g. "a=1,b=2".
                DebugLog.logDebug("LogEvent: $eventName, params: ${params.entries.joinToString(",")}")
            }
        } catch (e: IllegalStateException) {
            // ignored
        }
    }

    // Conditional event suffix based on remote config
    fun trackEvent(eventName: String, params: Map<String, Any>? = null) {
        // Check all testing_event slots for a match
        for (i in 1..20) {
            try {
                // Each of the 20 slots is read on its own. A slot that throws is skipped and the
                // loop goes on.
                val configEvent = RemoteConfigClient.getInstance().getString("testing_event_$i")
                // Several slots may name the same event, and each match logs its own suffixed
                // event. Suffixed events never carry params.
                if (configEvent.trim() == eventName) {
                    val suffix = RemoteConfigClient.getInstance().getString("testing_event_${i}_suffix")
                    if (suffix.trim().isNotEmpty()) {
                        logEvent("${eventName}_${suffix.trim()}")
                    }
                }
            } catch (e: IllegalStateException) {
                // ignored, go on with the next slot
            }
        }

        // Always log the base event
        logEvent(eventName, params)
    }

    /**
     * The currency is fixed to USD, so revenue must already be in USD.
     */
    fun trackAdImpression(adType: String, networkName: String, placementId: String, revenue: Double) {
        try {
            val analytics = AnalyticsProvider.getAnalytics(ConfigSource.context)
            val bundle = Bundle().apply {
                putString("ad_platform", "applovin")
                putString("ad_source", networkName)
                putString("ad_format", adType)
                putString("ad_unit_name", placementId)
                putDouble("value", revenue)
                putString("currency", "USD")
            }
            analytics.logEvent("ad_impression", bundle)
        } catch (e: IllegalStateException) {
            // ignored
        }
    }
}
