package app.tracking

import android.content.Context
import android.util.Log
import net.obnolin.applocker.MainApp

object DebugLog {
        fun logIfEnabled(context: Context, message: String) {
                // Messages are dropped unless OrganicFeature reports the feature enabled.
                if (OrganicFeature.isFeatureEnabled(context))
                        Log.d("android", message)
        }

        /**
         * Uses the application context, so this can be called without a Context at hand.
         */
        @JvmStatic
        fun logDebug(message: String) {
                val appContext = MainApp.getInstance()
                logIfEnabled(appContext, message)
        }
}
