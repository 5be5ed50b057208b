/*
 * Declares the preloading side of the ad flow: ShowDelegate picks from preloadedWrappers, checks
 * wrappers, and after each show calls notifyPreloadStateChanged, wrapperShown, then preload.
 */
package net.pubnative.hybidx.preload

import android.app.Activity
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleSource
import net.pubnative.adsbase.HyBidXWrapper

interface IPreloadDelegate {

    fun initWrappers(objects: List<HyBidXWrapper>, preloadCount: Int)
    fun observePreloaded(distinct: Boolean = false): Flowable<Boolean>
    fun hasAd(): Boolean
    fun preload(activity: Activity)
    fun notifyPreloadStateChanged()
    fun wrapperShown(wrapper: HyBidXWrapper)

    var failPreloadingOnLongDelayTransformer: (Single<Boolean>, Long) -> SingleSource<Boolean>
    val wrappers: List<HyBidXWrapper>
    val preloadedWrappers: List<HyBidXWrapper>

}
