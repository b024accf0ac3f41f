package app.tracking

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.preference.PreferenceManager
import java.util.Locale
import java.util.TimeZone

object OrganicChecker {

        fun getLocale(context: Context): Locale =
                context.resources.configuration.locales[0]

        fun getDefaultPreferences(context: Context): SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * Once true, the result is stored under "cn_peer_maybe" and always returned from then on,
         * without checking again. A false result is not stored.
         */
        fun isChinaRegion(context: Context): Boolean {
                val prefs = getDefaultPreferences(context)
                if (prefs.getBoolean("cn_peer_maybe", false)) {
                        return true
                }

                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val networkISO = tm.networkCountryIso
                val simISO = tm.simCountryIso
                val locale = getLocale(context)

                val restrictedRegions = listOf("cn", "hk", "sg")
                val isRestrictedLocale = locale.country.lowercase() in restrictedRegions
                val isChineseLanguage = locale.language.lowercase()
                        .startsWith("zh") || isRestrictedLocale
                // The checks chain by OR. Any one of SIM country, network country, locale country
                // or a "zh" language makes isSimRestricted true. An empty ISO string (for example,
                // no SIM) matches nothing.
                val isNetworkRestricted = networkISO.lowercase() in restrictedRegions || isChineseLanguage
                val isSimRestricted = simISO.lowercase() in restrictedRegions || isNetworkRestricted

                val timeZone = TimeZone.getDefault()
                // 28800000 ms = 8 h × 3600 s × 1000. This matches any zone at UTC+8, not only
                // Asia/Shanghai.
                val isTimeZoneRestricted =
                        timeZone.id == "Asia/Shanghai" || timeZone.rawOffset == 28800000

                if (isTimeZoneRestricted || isSimRestricted) {
                        prefs.edit().putBoolean("cn_peer_maybe", true).apply()
                        return true
                }
                return false
        }

        /**
         * Same checks as isChinaRegion, plus AppsFlyerHelper.isOrganicUser. The sticky flag is
         * kept under a separate key, "peer_utils_maybe", so the two results can differ.
         */
        fun isRegionRestricted(context: Context): Boolean {
                val prefs = getDefaultPreferences(context)
                if (prefs.getBoolean("peer_utils_maybe", false)) return true
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val networkISO = tm.networkCountryIso.lowercase()
                val simISO = tm.simCountryIso.lowercase()
                val locale = getLocale(context)
                val restrictedRegions = listOf("cn", "hk", "sg")
                val isRestrictedLocale = locale.country.lowercase() in restrictedRegions
                val isChineseLanguage = locale.language.lowercase()
                        .startsWith("zh") || isRestrictedLocale
                val isNetworkRestricted = networkISO in restrictedRegions || isChineseLanguage
                val isSimRestricted = simISO in restrictedRegions || isNetworkRestricted
                val timeZone = TimeZone.getDefault()
                val isTimeZoneRestricted = timeZone.id == "Asia/Shanghai" ||
                        timeZone.rawOffset == 28800000
                if (AppsFlyerHelper.isOrganicUser(context) || isTimeZoneRestricted || isSimRestricted) {
                        prefs.edit().putBoolean("peer_utils_maybe", true).apply()
                        return true
                }
                return false
        }
}
