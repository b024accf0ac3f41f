/*
 * Holds one captured notification: its post time, source package, title and text. Gson keys come
 * from the companion constants through @SerializedName, and @Keep stops shrinking from renaming
 * the fields they map to.
 */
package net.obnolin.applocker.service

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class NotificationItem(
    // notification posted-time
    @SerializedName(NotificationItem.POST_TIME)
    val postTime: Long,

    // notification posted-package
    @SerializedName(NotificationItem.PACKAGE_NAME)
    val packageName: String,

    // notification title
    @SerializedName(NotificationItem.TITLE)
    val title: String,

    // notification content
    @SerializedName(NotificationItem.MESSAGE)
    val message: String,
) {
    companion object {
        const val POST_TIME = "post_time"
        const val PACKAGE_NAME = "package_name"
        const val TITLE = "title"
        const val MESSAGE = "message"
    }
}
