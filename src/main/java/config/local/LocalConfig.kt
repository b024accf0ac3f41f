package config.local

import android.content.Context
import android.content.SharedPreferences

object LocalConfig {
    val items: MutableList<ConfigItem> = mutableListOf(
        ConfigItem("hide_app_navigation", "hide_app_navigation", listOf(false, true), emptyList())
    )

    private val cache: MutableMap<String, Any> = mutableMapOf()

    private fun getPreferences(context: Context): SharedPreferences {
        // Using the application context means every caller reaches the same preferences file,
        // whichever Context it holds.
        return context.applicationContext.getSharedPreferences("local_config_sp", Context.MODE_PRIVATE)
    }

    // ---- SharedPreferences helpers with no global cache ----
    private fun prefixKey(configName: String): String = "local_config_$configName"

    fun getString(context: Context, key: String, defValue: String = ""): String {
        return getPreferences(context).getString(key, defValue) ?: defValue
    }

    /**
     * Returns defaultValue when no item has this name, its values list is empty, or its first
     * value is not Boolean, String, Int or Float. Once an item matches, a missing or unreadable
     * stored setting yields that type's own default (false, "", 0, 0f), not defaultValue.
     */
    fun getConfigValue(context: Context, configName: String, defaultValue: Any): Any {
        for (item in items) {
            if (item.name == configName) {
                val key = prefixKey(configName)
                // The type of the item's first value decides what the stored String is read back as
                if (item.values.isNotEmpty()) {
                    return when (item.values[0]) {
                        is Boolean -> getString(context, key).toBoolean()
                        is String -> getString(context, key)
                        is Int -> getString(context, key).toIntOrNull() ?: 0
                        is Float -> getString(context, key).toFloatOrNull() ?: 0f
                        else -> defaultValue
                    }
                }
                break
            }
        }
        return defaultValue
    }

    /**
     * Always stored as a String, under the same prefixed key the getters read.
     */
    fun setConfigValue(context: Context, configName: String, configValue: String) {
        getPreferences(context)
            .edit()
            .putString(prefixKey(configName), configValue)
            .apply()
    }

    fun isAppNavigationHidden(context: Context): Boolean {
        // The cast holds only if no "hide_app_navigation" item exists or its first value is
        // Boolean.
        return getConfigValue(context, "hide_app_navigation", false) as Boolean
    }
}
