/*
 * Describes one local setting. LocalConfig decodes stored strings by the type of the first element
 * of values.
 */
package config.local

data class ConfigItem(val name: String, val alias: String, val values: List<Any>, val eventList: List<Any>)
