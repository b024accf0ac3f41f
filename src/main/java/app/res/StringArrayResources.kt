package app.res

import net.obnolin.applocker.R

/**
 * String array resource ids. The cleaner arrays have the same length; feature_push_bodies has one
 * entry per Feature constant, in the enum's order.
 */
object StringArrayResources {
    val cleaner_push_bodies = R.array.cleaner_push_bodies
    val cleaner_push_actions = R.array.cleaner_push_actions
    val feature_push_bodies = R.array.feature_push_bodies
}
