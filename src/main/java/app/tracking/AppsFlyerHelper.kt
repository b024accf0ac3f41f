/*
 * Stores attribution results (organic flag, media and media source) in the af_user_status_pref
 * preferences and forwards events to the AppsFlyer SDK. saveAttribution compares each incoming
 * value with its stored one and writes only those that differ, while the getters supply defaults
 * when nothing is stored.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences
import com.appsflyer.AppsFlyerLib

object AppsFlyerHelper {

    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("af_user_status_pref", Context.MODE_PRIVATE)
    }

    fun isOrganicUser(context: Context): Boolean {
        return getPrefs(context).getBoolean("key_is_organic_user", true)
    }

    fun getMedia(context: Context): String {
        return getPrefs(context).getString("key_media", "") ?: ""
    }

    fun getMediaSource(context: Context): String {
        return getPrefs(context).getString("key_media_source", "") ?: "organic"
    }

    fun saveAttribution(
        context: Context,
        isOrganic: Boolean,
        media: String?,
        mediaSource: String?,
    ) {
        val prefs = getPrefs(context)
        // Each field gets its own edit and apply, so the three writes are applied independently of
        // one another.
        if (isOrganicUser(context) != isOrganic) {
            prefs.edit().putBoolean("key_is_organic_user", isOrganic).apply()
        }

        if (getMedia(context) != media) {
            prefs.edit().putString("key_media", media).apply()
        }

        if (getMediaSource(context) != mediaSource) {
            prefs.edit().putString("key_media_source", mediaSource).apply()
        }
    }

    /**
     * Revenue is always reported in USD, under the af_revenue and af_currency keys.
     */
    fun logRevenue(context: Context, eventName: String, revenue: Double) {
        val eventValues = mapOf(
            "af_revenue" to revenue,
            "af_currency" to "USD"
        )
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues)
    }

    fun logEvent(context: Context, eventName: String, params: Map<String, Any>? = null) {
        AppsFlyerLib.getInstance().logEvent(context, eventName, params)
    }
}
