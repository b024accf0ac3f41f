/*
 * Stores the app locker's settings and counters in one private SharedPreferences file, reached
 * through a singleton from getInstance. Lists use two text forms: JSON through Gson for package
 * lists and notification items, and ", "-joined strings for revenues, timestamps and feature
 * names, each read back by its matching parser. Every write goes through apply(), so the new value
 * is visible to reads at once while the disk write happens later. The counters and flags here feed
 * AdManager's interstitial decisions and the recommendation push bookkeeping.
 */
package net.obnolin.applocker.utils

import android.content.Context
import android.content.SharedPreferences
import app.push.Feature
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.obnolin.applocker.service.NotificationItem

/**
 * prefs
 */
class PrefHelper private constructor(context: Context) {
    /**
     * Built from the application context so the singleton never holds an Activity; every key lives
     * in the "prefs_locker" file.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("prefs_locker", Context.MODE_PRIVATE)

    // 上报实际收入
    fun setAverageInterEcpmReported(){
        // Once set, addInterstitialRevenue stops recording revenues; nothing in this class clears
        // the flag.
        prefs.edit().putBoolean("is_average_inter_ecpm_reported", true).apply()
    }

    fun isAverageInterEcpmReported(): Boolean{
        return prefs.getBoolean("is_average_inter_ecpm_reported", false)
    }

    // 添加一条实际广告收入
    fun addInterstitialRevenue(revenue: Double){
        // Read-modify-write of the stored string: with "0.5, 1.2" stored and revenue 0.3 the
        // result is "0.5, 1.2, 0.3", because joinToString defaults to the ", " separator that
        // getInterstitialRevenues splits on.
        if (isAverageInterEcpmReported()) return
        val revenues = getInterstitialRevenues().toMutableList()
        revenues.add(revenue)
        prefs.edit().putString("app_interstitial_revenue_list", revenues.joinToString()).apply()
    }

    // 获取所有实际广告收入
    fun getInterstitialRevenues(): List<Double>{
        val list = prefs.getString("app_interstitial_revenue_list", "") ?: ""
        if (list.isEmpty()) return emptyList()
        return list.split(", ").map { it.toDouble() }
    }

    // Fingerprint
    var isFingerprintOn: Boolean get() {
        return prefs.getBoolean("is_fingerprint_on", false)
    }
    set(fingerprintOn) {
        prefs.edit().putBoolean("is_fingerprint_on", fingerprintOn).apply()
    }

    // pin
    var pinPasscode: String get() {
        // Empty string when no PIN has been stored.
        return prefs.getString("pin_passcode", "") ?: ""
    }
    set(passcode) {
        prefs.edit().putString("pin_passcode", passcode).apply()
    }

    // pattern
    var patternPasscode: String get() {
        return prefs.getString("pattern_passcode", "") ?: ""
    }
    set(passcode) {
        prefs.edit().putString("pattern_passcode", passcode).apply()
    }

    // mobile move monitoring
    var isMoveMonitoring: Boolean get() {
        return prefs.getBoolean("is_move_monitoring", false)
    }
    set(monitoring) {
        prefs.edit().putBoolean("is_move_monitoring", monitoring).apply()
    }

    // take photo
    var isPhotoCaptureEnabled: Boolean get() {
        return prefs.getBoolean("is_photo_capture_enabled", false)
    }
    set(enable) {
        prefs.edit().putBoolean("is_photo_capture_enabled", enable).apply()
    }

    // app install version
    fun getAppInstallVersion(): String{
        return prefs.getString("app_install_version", "") ?: ""
    }
    fun setAppInstallVersion(versionName: String){
        prefs.edit().putString("app_install_version", versionName).apply()
    }

    // app install time
    var appInstallTime: Long get() {
        // 0 means no install time has been stored.
        return prefs.getLong("app_install_time", 0)
    }
    set(appInstallTime) {
        prefs.edit().putLong("app_install_time", appInstallTime).apply()
    }

    // auto start permission authorized
    var isAutoStartPermissionAuthorized: Boolean get() {
        return prefs.getBoolean("is_auto_start_permission_authorized", false)
    }
    set(authorized) {
        prefs.edit().putBoolean("is_auto_start_permission_authorized", authorized).apply()
    }

    // app last unlock time
    fun getAppLastUnlockTime(packageName: String): Long{
        // Each package gets its own key, e.g. "app_com.example.mail_last_unlock_time"; 0 when that
        // app has never been unlocked.
        val lastUnlockTimeKey = "app_${packageName}_last_unlock_time"
        return prefs.getLong(lastUnlockTimeKey, 0)
    }
    fun setAppLastUnlockTime(packageName: String, appLastUnlockTime: Long){
        val lastUnlockTimeKey = "app_${packageName}_last_unlock_time"
        prefs.edit().putLong(lastUnlockTimeKey, appLastUnlockTime).apply()
    }

    // locked app package name list
    fun setLockedAppList(appList: String){
        // Expects a JSON array of package names, the format lockedAppList parses and addLockedApp
        // writes.
        prefs.edit().putString("locked_app_list", appList).apply()
    }
    val lockedAppList: List<String> get() {
        // Missing, empty or unparsable JSON all give an empty list instead of an exception.
        val str = prefs.getString("locked_app_list", "") ?: ""
        return if (str.isNotEmpty()) {
            try {
                Gson().fromJson(str, object : TypeToken<List<String>>() {}.type)
            } catch (e: Exception) {
                listOf()
            }
        } else {
            listOf()
        }
    }

    fun setLockedNotificationOfAppList(appList: String){
        prefs.edit().putString("locked_notification_of_app_list", appList).apply()
    }
    val lockedNotificationOfAppList: List<String> get() {
        val str = prefs.getString("locked_notification_of_app_list", "") ?: ""
        return if (str.isNotEmpty()) {
            try {
                Gson().fromJson(str, object : TypeToken<List<String>>() {}.type)
            } catch (e: Exception) {
                listOf()
            }
        } else {
            listOf()
        }
    }

    // add locked app
    fun addLockedApp(packageName: String){
        // Appends without a duplicate check, so adding a package already in the list stores it
        // twice.
        val packageNameList = ArrayList<String>()
        packageNameList.addAll(lockedAppList)
        packageNameList.add(packageName)
        prefs.edit().putString("locked_app_list", Gson().toJson(packageNameList)).apply()
    }

    // is vip
    var isVip: Boolean get() {
        return prefs.getBoolean("is_vip", false)
    }
    set(`is`) {
        prefs.edit().putBoolean("is_vip", `is`).apply()
    }

    // default locked app list
    fun setDefaultLockedAppList(appList: String){
        prefs.edit().putString("default_locked_app_list", appList).apply()
    }
    /**
     * Same JSON parsing and fallbacks as lockedAppList, on its own key.
     */
    fun getDefaultLockedAppList(): List<String>{
        val str = prefs.getString("default_locked_app_list", "") ?: ""
        return if (str.isNotEmpty()){
            try {
                Gson().fromJson(str, object : TypeToken<List<String>>() {}.type)
            } catch (e: Exception) {
                listOf()
            }
        } else {
            listOf()
        }
    }

    // calculator icon
    var isCalculatorIcon: Boolean get() {
        return prefs.getBoolean("is_calculator_icon", false)
    }
    set(calculatorIcon) {
        prefs.edit().putBoolean("is_calculator_icon", calculatorIcon).apply()
    }

    // brief exit interval seconds
    var briefExitIntervalSeconds: Int get() {
        // 0 when no interval has been stored.
        return prefs.getInt("brief_exit_interval_seconds", 0)
    }
    set(seconds) {
        prefs.edit().putInt("brief_exit_interval_seconds", seconds).apply()
    }

    // enable prevent uninstall
    fun enablePreventUninstall(){
        prefs.edit().putBoolean("is_prevent_uninstall_enabled", true).apply()
    }

    // selected sound index
    var selectedSoundIndex: Int get() {
        return prefs.getInt("selected_sound_index", 0)
    }
    set(index) {
        prefs.edit().putInt("selected_sound_index", index).apply()
    }

    // intruder capture app name
    var intruderCaptureAppName: String set(appName) {
        prefs.edit().putString("intruder_capture_app_name", appName).apply()
    }
    get() {
        return prefs.getString("intruder_capture_app_name", "") ?: ""
    }

    // new app install reminder enabled
    var isNewAppInstallReminderEnabled: Boolean set(enabled) {
        prefs.edit().putBoolean("is_new_app_install_reminder_enabled", enabled).apply()
    }
    get() {
        // Defaults to true, so the reminder stays on until turned off.
        return prefs.getBoolean("is_new_app_install_reminder_enabled", true)
    }

    // unlock wrong count
    var unlockWrongCount: Int get() {
        // Defaults to 3 when nothing has been stored.
        return prefs.getInt("unlock_wrong_count", 3)
    }
    set(count) {
        prefs.edit().putInt("unlock_wrong_count", count).apply()
    }

    // unlock page shown count
    fun incrementUnlockPageShownCount(): Int{
        // Returns the new value, so the first call after a reset returns 1;
        // AdManager.shouldShowInterstitial compares this counter with the remote chance count
        // minus one.
        val shownCount = getUnlockPageShownCount() + 1
        prefs.edit().putInt("unlock_page_shown_count", shownCount).apply()
        return shownCount
    }
    fun getUnlockPageShownCount(): Int{
        return prefs.getInt("unlock_page_shown_count", 0)
    }
    fun resetUnlockPageShownCount(){
        prefs.edit().putInt("unlock_page_shown_count", 0).apply()
    }

    // interstitial shown after screen unlocked
    fun isInterstitialShownAfterScreenUnlocked(): Boolean{
        // False until set; AdManager allows the brand-specific interstitial only while this is
        // false.
        return prefs.getBoolean("interstitial_shown_after_screen_unlocked", false)
    }
    fun setInterstitialShownAfterScreenUnlocked(show: Boolean){
        prefs.edit().putBoolean("interstitial_shown_after_screen_unlocked", show).apply()
    }

    // push shown count
    private fun incrementPushShownCount(feature: Feature){
        // Keyed by the enum constant's name, so a constant X is counted under
        // "X_push_shown_count".
        val count = getPushShownCount(feature)
        prefs.edit().putInt("${feature.name}_push_shown_count", count + 1).apply()
    }
    fun getPushShownCount(feature: Feature): Int{
        return prefs.getInt("${feature.name}_push_shown_count", 0)
    }

    // feature recommendation push
    fun isFeatureRecommendationPushEnabled(): Boolean{
        // Defaults to true when never stored.
        return prefs.getBoolean("is_feature_recommendation_push_enabled", true)
    }
    fun setFeatureRecommendationPushEnabled(enabled: Boolean){
        prefs.edit().putBoolean("is_feature_recommendation_push_enabled", enabled).apply()
    }

    // feature recommend push shown time
    private fun setFeatureLastShownTime(feature: Feature, time: Long){
        prefs.edit().putLong(buildString {
            append("feature_")
            append(feature.name)
            append("_last_shown_time")
        }, time).apply()
    }
    fun getFeatureLastShownTime(feature: Feature): Long{
        return prefs.getLong(buildString {
            append("feature_")
            append(feature.name)
            append("_last_shown_time")
        }, 0)
    }

    // last recommendation feature 
    private fun setLastRecommendationFeature(feature: Feature){
        prefs.edit().putString("last_recommendation_feature", feature.name).apply()
    }
    /**
     * Null when nothing was recorded; Feature.valueOf throws IllegalArgumentException if the
     * stored name matches no Feature constant.
     */
    fun getLastRecommendationFeature(): Feature?{
        val name = prefs.getString("last_recommendation_feature", "") ?: ""
        if (name.isEmpty()) return null
        return Feature.valueOf(name)
    }
    
    // add activated feature
    fun addActivatedFeature(feature: Feature){
        // Features already present are skipped, so each appears once; names are joined with ", "
        // to match the split in getActivatedFeatures.
        val features = getActivatedFeatures()
        if (features.contains(feature)) return
        val updatedFeatures = ArrayList<Feature>()
        updatedFeatures.addAll(features)
        updatedFeatures.add(feature)
        prefs.edit().putString("activated_feature_list", updatedFeatures.joinToString { it.name }).apply()
    }
    
    // recommendation push shown times
    fun getRecommendationPushShownTimes(): List<Long>{
        val times = prefs.getString("recommendation_feature_push_shown_time_list", "") ?: ""
        // Parses the ", "-joined millisecond timestamps written by recordRecommendationPush.
        if (times.isNotEmpty()) return times.split(", ").map { it.toLong() }
        return listOf()
    }

    // activated features
    fun getActivatedFeatures(): List<Feature>{
        val names = prefs.getString("activated_feature_list", "") ?: ""
        // As in getLastRecommendationFeature, a stored name that matches no constant makes valueOf
        // throw.
        if (names.isNotEmpty()) return names.split(", ").map { Feature.valueOf(it) }
        return listOf()
    }
    
    // add recommendation push shown time
    fun recordRecommendationPush(feature: Feature){
        // Updates four records in turn: last feature, shown-time list, per-feature count and
        // per-feature last shown time. The two currentTimeMillis calls are separate, so the list
        // entry and the per-feature time can differ by a few milliseconds.
        setLastRecommendationFeature(feature)

        val times = ArrayList<Long>()
        times.addAll(getRecommendationPushShownTimes())
        times.add(System.currentTimeMillis())

        prefs.edit().putString("recommendation_feature_push_shown_time_list", times.joinToString {
            it.toString()
        }).apply()

        incrementPushShownCount(feature)

        setFeatureLastShownTime(feature, System.currentTimeMillis())
    }
    
    // notification item list
    val notificationItemList: List<NotificationItem> get() {
        // Stored as a Gson JSON list; missing, empty or unparsable data give an empty list.
        val str = prefs.getString("notification_item_list", "") ?: ""
        if (str.isNotEmpty()) {
            return try {
                Gson().fromJson(str, object : TypeToken<List<NotificationItem>>() {}.type)
            } catch (e: Exception) {
                listOf()
            }
        } else {
            return listOf()
        }
    }
    fun addNotificationItem(notificationItem: NotificationItem): Int{
        // Returns the list size after adding, e.g. 1 for the first stored item.
        val update = notificationItemList.toMutableList()
        update.add(notificationItem)
        prefs.edit().putString("notification_item_list", Gson().toJson(update)).apply()
        return update.size
    }
    fun removeNotificationItems(notificationItemList: List<NotificationItem>){
        // The parameter shadows the property, so this.notificationItemList reads the stored list;
        // removal depends on NotificationItem equality through contains.
        prefs.edit().putString("notification_item_list", Gson().toJson(this.notificationItemList.filter {
            !notificationItemList.contains(it)
        })).apply()
    }
    fun retainNotificationsForPackages(packageNameList: List<String>){
        // Keeps only items whose packageName is in the given list; an empty list removes every
        // item.
        prefs.edit().putString("notification_item_list", Gson().toJson(notificationItemList.toMutableList().filter {
            it.packageName in packageNameList
        })).apply()
    }

    companion object {
        @Volatile
        private var instance: PrefHelper? = null

        fun getInstance(context: Context): PrefHelper {
            return instance ?: synchronized(this) {
                instance ?: PrefHelper(context).also { instance = it }
            }
        }
    }
}
