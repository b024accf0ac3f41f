package app.ads.plugin

import net.obnolin.applocker.R

/**
 * The native ad layout, holding the NativeAdIds views.
 */
object NativeAdLayout {
    val defaultLayout = R.layout.native_ad_layout
}
