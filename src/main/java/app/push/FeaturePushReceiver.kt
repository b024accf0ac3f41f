/*
 * Sends at most one feature-recommendation notification when the device is unlocked and the app is
 * in the background. onReceive first sends any stored intruder-capture alert. Otherwise, if
 * notifications are permitted, pickNextFeature asks getCandidates for the eligible features and
 * rotates through them, and showFeaturePush runs four seconds later on the main thread.
 * showFeaturePush picks the text, sends it through sendNotification to RecommendationNotifier,
 * records the push in PrefHelper and logs analytics. Whether Feature.lock is activated decides
 * both which candidate pool is used and how the notification is shown.
 */
package app.push

import app.nativebridge.PermissionPlugin
import app.tracking.CleanerPrefs
import app.tracking.EventTracker
import app.tracking.StorageInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.Calendar
import net.obnolin.applocker.MainApp
import net.obnolin.applocker.R
import net.obnolin.applocker.utils.FirebaseRemoteConfigUtils
import net.obnolin.applocker.utils.PrefHelper

class FeaturePushReceiver : BroadcastReceiver() {

    /**
     * Main-looper handler used only to delay showFeaturePush; the posted lambda keeps the context
     * and this receiver reachable until it runs.
     */
    val handler = Handler(Looper.getMainLooper())

    companion object {
        // Pool checked while Feature.lock is not activated; list order is the order
        // pickNextFeature rotates through.
        val unlockedFeatures = listOf(
            Feature.lock,
            Feature.intruder,
            Feature.alarm,
        )

        // Pool checked once Feature.lock is activated, with a per-feature cap of two pushes
        // instead of three.
        val lockedFeatures = listOf(
            Feature.fingerprint,
            Feature.intruder,
            Feature.alarm,
        )

        // Builds and sends one recommendation, then records it for later candidate checks.
        // isPermissionPage was computed when the unlock arrived, while the action text reads
        // isLockEnabled again now, four seconds later.
        fun showFeaturePush(
            feature: Feature,
            context: Context,
            pushReceiver: FeaturePushReceiver,
            isPermissionPage: Boolean
        ) {
            val usingCleaner = feature == Feature.cleaner
            var body: String
            var actionText: String

            if (usingCleaner) {
                val bodies = context.resources.getStringArray(R.array.cleaner_push_bodies)
                val actions = context.resources.getStringArray(R.array.cleaner_push_actions)
                // Cleaner texts rotate through the arrays on each push
                val index = CleanerPrefs.getLastIndex(context)
                // Stores the next index before using the current one: with three bodies and a
                // stored index of 2, this push uses entry 2 and saves 0. The actions array must be
                // at least as long as the bodies array.
                CleanerPrefs.setLastIndex(context, (index + 1) % bodies.size)
                body = bodies[index]
                actionText = actions[index]
            } else {
                val bodies = context.resources.getStringArray(R.array.feature_push_bodies)
                // Bodies are indexed by the feature's position in Feature.values(), so the string
                // array needs one body per enum constant, in declaration order.
                body = bodies[Feature.values().indexOf(feature)]
                actionText = if (pushReceiver.isLockEnabled(context)) {
                    context.getString(R.string.feature_action_lock_enabled)
                } else {
                    context.getString(R.string.feature_action_lock_disabled)
                }
            }

            pushReceiver.sendNotification(isPermissionPage, context, feature.name, body, actionText)
            PrefHelper.getInstance(context).recordRecommendationPush(feature)

            if (usingCleaner) {
                // Appends to the history that shouldShowCleaner counts against its three-per-day
                // limit.
                CleanerPrefs.addShownTime(context, System.currentTimeMillis())
            }
            pushReceiver.logFeatureShown(isPermissionPage, feature)
        }
    }

    /**
     * Only ACTION_USER_PRESENT is acted on; any other action, or a null context, does nothing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent?.action == Intent.ACTION_USER_PRESENT) {
            // Reset on every unlock, even when the app is in the foreground and no push follows.
            PrefHelper.getInstance(context).setInterstitialShownAfterScreenUnlocked(false)
        }
        if (context != null
            && intent?.action == Intent.ACTION_USER_PRESENT
            && !MainApp.getInstance().isForeground
        ) {
            val prefs = PrefHelper.getInstance(context)
            val appName = prefs.intruderCaptureAppName

            // True when Feature.lock is not activated; selects the header event names and the
            // full-screen notification style.
            val isPermissionPage = !isLockEnabled(context)

            // A stored intruder capture takes priority over feature pushes. It is sent
            // immediately, not after the delay, and is not gated by isNotificationAllowed.
            if (appName.isNotEmpty()) {
                val body = context.getString(
                    R.string.intruder_capture_message,
                    prefs.unlockWrongCount,
                    appName
                )
                val actionText = context.getString(R.string.intruder_capture_action)
                sendNotification(isPermissionPage, context, "intruderCapture", body, actionText)
                EventTracker.logEventAppContext(
                    if (isPermissionPage)
                        "push_intruder_check_show_header"
                    else
                        "push_intruder_check_show"
                )
                // Clearing the name makes the alert go out only once; the early return means no
                // feature push on this unlock.
                prefs.intruderCaptureAppName = ""
                return
            }

            if (!isNotificationAllowed(context)) return

            val feature = pickNextFeature(context) ?: return
            // The feature is chosen now but shown after 4000 ms; candidate state is not checked
            // again when the callback runs.
            handler.postDelayed({ showFeaturePush(feature, context, this, isPermissionPage) }, 4000L)
        }
    }

    fun isNotificationAllowed(context: Context): Boolean {
        if (!PermissionPlugin.isNotificationAllowed(context)) return false
        return PrefHelper.getInstance(context).isFeatureRecommendationPushEnabled()
    }

    /**
     * Collects eligible features in pool order and appends the cleaner last if shouldShowCleaner
     * allows it. A pool feature is skipped if it is already activated, has reached its shown-count
     * cap, or was last shown today.
     */
    fun getCandidates(context: Context): List<Feature> {
        val candidates = mutableListOf<Feature>()
        val activated = PrefHelper.getInstance(context).getActivatedFeatures()
        val lockEnabled = activated.contains(Feature.lock)

        if (lockEnabled) {
            val shownTimes = PrefHelper.getInstance(context).getRecommendationPushShownTimes()
            // With no history the last time is 0, so the hourly gap below always passes.
            val lastRecommendTime = if (shownTimes.isEmpty()) 0L else shownTimes.last().toLong()
            val currentTime = System.currentTimeMillis()

            // At most one recommendation per hour once the lock is active
            if ((currentTime - lastRecommendTime) < 60 * 60 * 1000) {
                // Example: a push 30 minutes ago gives 1,800,000 ms, under 3,600,000, so the list
                // comes back empty and the cleaner check is skipped as well.
                return candidates
            }

            for (feature in lockedFeatures) {
                if (activated.contains(feature)) continue
                if (PrefHelper.getInstance(context).getPushShownCount(feature) >= 2) continue
                if (isToday(PrefHelper.getInstance(context).getFeatureLastShownTime(feature))) continue
                candidates.add(feature)
            }
        } else {
            for (feature in unlockedFeatures) {
                if (activated.contains(feature)) continue
                if (PrefHelper.getInstance(context).getPushShownCount(feature) >= 3) continue
                if (isToday(PrefHelper.getInstance(context).getFeatureLastShownTime(feature))) continue
                candidates.add(feature)
            }
        }

        // Checked in both branches, so the cleaner can be the only candidate when every pool
        // feature is filtered out.
        if (shouldShowCleaner(context, lockEnabled)) {
            candidates.add(Feature.cleaner)
        }

        return candidates
    }

    fun pickNextFeature(context: Context): Feature? {
        val candidates = getCandidates(context)
        // Null tells onReceive to post nothing.
        if (candidates.isEmpty()) return null

        val lastPushFeature = PrefHelper.getInstance(context).getLastRecommendationFeature()

        // Continue with the candidate after the last pushed one, wrapping around
        return if (lastPushFeature != null && candidates.contains(lastPushFeature)) {
            // Example: with [fingerprint, alarm, cleaner] and alarm pushed last, index 1 + 1 = 2
            // picks cleaner; after cleaner, (2 + 1) % 3 = 0 wraps to fingerprint. If the last
            // feature has dropped out of the list, or none is stored, the first candidate is used.
            val nextIndex = (candidates.indexOf(lastPushFeature) + 1) % candidates.size
            candidates[nextIndex]
        } else {
            candidates.first()
        }
    }

    /**
     * Allows the cleaner push only when the remote-config toggle is on and at least 24 hours have
     * passed since the last cleaning. While the lock is activated, storage use must also be under
     * 50%. This is not a pure check, because it clears a history left from an earlier day.
     */
    fun shouldShowCleaner(context: Context, lockEnabled: Boolean): Boolean {
        if (!FirebaseRemoteConfigUtils.isCleanerToggleEnabled()) return false

        val lastCleaningTime = CleanerPrefs.getLastCleaningTime(context)
        val currentTime = System.currentTimeMillis()

        if ((currentTime - lastCleaningTime) < 24 * 60 * 60 * 1000) {
            return false
        }

        // The storage condition applies only when lockEnabled is true; without the lock it is not
        // consulted.
        if (lockEnabled && StorageInfo.getUsedPercent() >= 50) {
            return false
        }

        val shownTimes = CleanerPrefs.getShownTimes(context)
        if (shownTimes.isEmpty()) return true

        // Up to three cleaner pushes per day; history is reset on a new day
        val lastShownTime = shownTimes.last().toLong()
        // Example: two pushes already today gives size 2 < 3, so true; after a third it returns
        // false.
        if (isToday(lastShownTime)) {
            return shownTimes.size < 3
        }

        // The last push was on an earlier day, so the old history is wiped and counting restarts
        // from zero.
        CleanerPrefs.clearShownTimes(context)
        return true
    }

    fun isLockEnabled(context: Context): Boolean {
        val activated = PrefHelper.getInstance(context).getActivatedFeatures()
        return activated.contains(Feature.lock)
    }

    /**
     * Compares against the current day in the device's default time zone, inclusive at both ends;
     * a timestamp of 0 is never today.
     */
    fun isToday(timestamp: Long): Boolean {
        val todayStart = Calendar.getInstance()
        todayStart.set(Calendar.HOUR_OF_DAY, 0)
        todayStart.set(Calendar.MINUTE, 0)
        todayStart.set(Calendar.SECOND, 0)
        todayStart.set(Calendar.MILLISECOND, 0)

        val todayEnd = Calendar.getInstance()
        todayEnd.set(Calendar.HOUR_OF_DAY, 23)
        todayEnd.set(Calendar.MINUTE, 59)
        todayEnd.set(Calendar.SECOND, 59)
        todayEnd.set(Calendar.MILLISECOND, 999)

        return timestamp >= todayStart.timeInMillis && timestamp <= todayEnd.timeInMillis
    }

    /**
     * isPermissionPage maps directly to the fullScreen argument, so only pushes sent while the
     * lock is not activated get the heads-up layout and full-screen intent.
     */
    fun sendNotification(isPermissionPage: Boolean, context: Context, action: String, body: String, actionText: String) {
        if (isPermissionPage) {
            RecommendationNotifier.showNotification(context, action, body, actionText, true)
        } else {
            RecommendationNotifier.showNotification(context, action, body, actionText, false)
        }
    }

    /**
     * Logs one feature-specific event plus a generic one; the _header suffix marks pushes sent
     * while the lock was not activated. A feature with no branch below still gets the generic
     * event.
     */
    fun logFeatureShown(isPermissionPage: Boolean, feature: Feature) {
        when (feature) {
            Feature.lock -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_applock_show_header" else "push_applock_show"
            )
            Feature.notification -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_notilock_show_header" else "push_notilock_show"
            )
            Feature.vault -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_vault_show_header" else "push_vault_show"
            )
            Feature.calculator -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_calculator_show_header" else "push_calculator_show"
            )
            Feature.notes -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_notes_show_header" else "push_notes_show"
            )
            Feature.fingerprint -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_fingerprint_show_header" else "push_fingerprint_show"
            )
            Feature.intruder -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_intruder_show_header" else "push_intruder_show"
            )
            Feature.alarm -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_alarm_show_header" else "push_alarm_show"
            )
            Feature.cleaner -> EventTracker.logEventAppContext(
                if (isPermissionPage) "push_cleaner_show_header" else "push_cleaner_show"
            )
        }
        EventTracker.logEventAppContext(
            if (isPermissionPage) "push_feature_show_header" else "push_feature_show"
        )
    }
}
