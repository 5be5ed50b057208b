/*
 * Declares ad showing as a stream of open and result events. It also offers a direct show of one
 * chosen wrapper and exposes click and show counts plus the shown unique values.
 */
package net.pubnative.hybidx.show

import android.app.Activity
import io.reactivex.Flowable
import io.reactivex.Single
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.hybidx.Statistics

interface IShowDelegate {
    fun showAd(activity: Activity): Flowable<ShowEvent>
    fun showAdFromSettings(activity: Activity, wrapper: HyBidXWrapper): Single<AdOpportunity>
    val ctrInfo: Statistics
    val shownRtas: Set<String>
}
