package net.pubnative.adsbase

/**
 * One config object as an ad to be loaded and shown, with the state of its latest load or show.
 */
data class AdOpportunity(
    val provider: String,
    val placement: String,
    val name: String,
    val eCPM: Float,
    val rCPM: Float,
    val cap: Int,
    val isMaximized: Boolean,
    val playerUrl: String?,
    val audience: String?,
    var adAction: AdAction = AdAction.REQUEST,
    var didClick: Int = 0,
    var reason: String? = null,
    var hasAd: Boolean = false,
    var adsShownCount: Int = 0,
    var passbackWaitingTime: Int = 0,
    var internalLibVersion: String? = null,
    var adsbaseVersion: String? = null,
    var providerData: String? = null,
)
