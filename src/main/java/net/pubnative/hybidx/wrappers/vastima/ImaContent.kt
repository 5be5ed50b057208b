/*
 * Pairs the AdsManager with the view container its ad plays in, per placement.
 */
package net.pubnative.hybidx.wrappers.vastima

import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdsManager

data class ImaContent(
    var adsManager: AdsManager? = null,
    var uiContainer: ViewGroup? = null,
)
