/*
 * Reads feature flags and tuning values from RemoteConfigClient, each getter under its own fixed
 * key, and turns any exception from the client into a fixed default, so callers never see a
 * failure. Boolean flags fall back to false, the position string to "default", the unlock count to
 * 100000 and the eCPM thresholds to an empty map. Values are read from the client on every call;
 * nothing is cached in this object.
 */
package net.obnolin.applocker.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import remoteconfig.RemoteConfigClient

object FirebaseRemoteConfigUtils {

    fun isStopMonitorWhenScreenOff(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("stop_locker_monitor_when_screen_off")
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Generic form of the boolean getters for any key. A read that throws yields false.
     */
    fun getBoolean(key: String): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean(key)
        } catch (e: Exception) {
            false
        }
    }

    // Remote Config 中以 JSON 配置的插屏 eCPM 阈值
    fun getInterstitialEcpmThreshold(): Map<String, Double> {
        // A failing read becomes an empty string, which takes the same empty-map path as an unset
        // value.
        val json = try {
            RemoteConfigClient.getInstance().getString("interstitial_ecpm_threshold")
        } catch (e: Exception) { "" }
        if (json.isNotEmpty()) {
            try {
                val type: Type = object : TypeToken<Map<String, Double>>() {}.type
                // Example: {"a":1.5,"b":2} gives a=1.5 and b=2.0. The text null makes Gson return
                // null, the !! then throws, and the catch turns that into an empty map. Malformed
                // JSON ends the same way.
                return Gson().fromJson<Map<String, Double>>(json, type)!!
            } catch (e: Exception) {
                return emptyMap()
            }
        }
        return emptyMap()
    }

    fun getOverPermissionPosition(): String {
        return try {
            // On success, whatever string the client holds is returned as is. Only an exception
            // gives "default".
            RemoteConfigClient.getInstance().getString("over_permission_position")
        } catch (e: Exception) {
           "default"
        }
    }

    fun getInterstitialChanceUnlockCount(): Int {
        return try {
            // Read as a double and truncated toward zero, so 3.9 becomes 3. On failure the count
            // is 100000.
            RemoteConfigClient.getInstance().getDouble("interstitial_chance_unlock_count").toInt()
        } catch (e: Exception) {
            100000
        }
    }

    fun isAlarmHalfhourEnabled(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("alarm_halfhour_enabled")
        } catch (e: Exception) {
            false
        }
    }

    fun isAutostartPermissionEnabled(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("autostart_permission_enabled")
        } catch (e: Exception) {
            false
        }
    }

    fun isCleanerToggleEnabled(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("cleaner_toggle_enabled")
        } catch (e: Exception) {
            false
        }
    }

    fun isLockerInterUnlockScreenEnabled(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("locker_inter_unlock_screen_enabled")
        } catch (e: Exception) {
            false
        }
    }

    fun isLockerPageHideNavigation(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("locker_page_hide_navigation")
        } catch (e: Exception) {
            false
        }
    }

    fun isLockerPageNativeReplenishMrec(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("locker_page_native_replenish_mrec")
        } catch (e: Exception) {
            false
        }
    }

    fun isOrganicLockerInterEnabled(): Boolean {
        return try {
            RemoteConfigClient.getInstance().getBoolean("organic_locker_inter_enabled")
        } catch (e: Exception) {
            false
        }
    }
}
