/*
 * Gives each part of a native ad (title, body, icon, options, call to action, media) its view id
 * in the layout.
 */
package app.ads.plugin

import net.obnolin.applocker.R

/**
 * View ids inside NativeAdLayout.defaultLayout.
 */
object NativeAdIds {
    val titleText = R.id.native_title
    val bodyText = R.id.native_body
    val iconImage = R.id.native_icon
    val optionsContent = R.id.native_options
    val callToActionButton = R.id.native_cta
    val mediaContent = R.id.native_media
}
