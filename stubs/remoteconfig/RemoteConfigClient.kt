// Stand-in for Firebase Remote Config (the Firebase service can't be had here). The remote value
// of a key is the Java system property "remoteconfig.<key>", e.g.
// -Dremoteconfig.autostart_permission_enabled=true or System.setProperty(...) in a test; a key
// with no such property has Firebase's default: false, 0.0 or "".
package remoteconfig

class RemoteConfigClient private constructor() {
    private fun value(key: String): String? = System.getProperty("remoteconfig.$key")

    fun getBoolean(key: String): Boolean = value(key).toBoolean()

    /** A value that is not a number throws NumberFormatException. */
    fun getDouble(key: String): Double = value(key)?.toDouble() ?: 0.0

    fun getString(key: String): String = value(key) ?: ""

    companion object {
        private val instance = RemoteConfigClient()

        fun getInstance(): RemoteConfigClient = instance
    }
}
