package app.push

/**
 * The features a recommendation push can point at. The order is the one feature_push_bodies
 * follows (FeaturePushReceiver indexes it by ordinal).
 */
enum class Feature {
    lock, notification, vault, calculator, notes, fingerprint, intruder, alarm, cleaner
}
