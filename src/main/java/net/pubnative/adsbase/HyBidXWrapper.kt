package net.pubnative.adsbase

import android.app.Activity
import io.reactivex.Single

/**
 * One ad source that the preload and show delegates drive.
 */
interface HyBidXWrapper {
    var adOpportunity: AdOpportunity
    var passbackWaitingTime: Int

    /** Tells wrappers apart; a shown one is kept out of later maximized picks. */
    val uniqueValue: String

    /** The provider, so that the next pick can go to another one. */
    val compareValue: String

    fun enable(activity: Activity)
    fun disable()
    fun isReadyToLoad(): Boolean
    fun hasAdAvailable(): Boolean
    fun loadAd(activity: Activity): Single<Boolean>
    fun showAd(activity: Activity): Single<AdOpportunity>
    fun onConsentUpdated(activity: Activity, userData: UserData)

    fun onCreate(activity: Activity) {}
    fun onStart(activity: Activity) {}
    fun onResume(activity: Activity) {}
    fun onPause(activity: Activity) {}
    fun onStop(activity: Activity) {}
    fun onDestroy(activity: Activity) {}
}
