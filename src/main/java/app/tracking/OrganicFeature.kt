/*
 * Decides whether the user is treated as organic, using a feature flag kept in the same
 * af_user_status_pref preferences that AppsFlyerHelper uses.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences

object OrganicFeature {

    fun getPrefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences("af_user_status_pref", Context.MODE_PRIVATE)
    }

    /**
     * An enabled flag forces false; otherwise an organic attribution gives true, and a non-organic
     * one falls back to the OrganicChecker region check.
     */
    fun isOrganic(context: Context): Boolean {
        val isFeatureEnabled = isFeatureEnabled(context)
        if (isFeatureEnabled) return false

        // 区分投放用户
        val isOrganicUser = AppsFlyerHelper.isOrganicUser(context)
        if (isOrganicUser) return true

        return OrganicChecker.isRegionRestricted(context)
    }

    fun isFeatureEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean("key_is_organic_feature_enabled", false)
    }

    fun setFeatureEnabled(context: Context, isEnabled: Boolean) {
        val prefs = getPrefs(context)
        prefs.edit().putBoolean("key_is_organic_feature_enabled", isEnabled).apply()
    }
}
