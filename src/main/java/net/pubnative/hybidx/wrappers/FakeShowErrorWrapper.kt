/*
 * Stands in for an ad network whose load always succeeds and whose show always fails. loadAd marks
 * an ad as preloaded, and hasAdAvailable reports that flag. showAd clears the flag and emits a
 * copy of adOpportunity marked ERROR with a fixed reason. disable also clears the flag, so
 * availability returns only after the next loadAd.
 */
package net.pubnative.hybidx.wrappers

import android.app.Activity
import io.reactivex.Single
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.BaseWrapper
import net.pubnative.adsbase.UserData

class FakeShowErrorWrapper(activity: Activity, override var adOpportunity: AdOpportunity,
                              override var passbackWaitingTime: Int) : BaseWrapper(activity) {

    companion object {
        const val EVENT_OBJECT = "fake_error"
    }

    private var preloaded = true

    override fun disable() {
        super.disable()
        preloaded = false
    }

    override fun enable(activity: Activity) {
        super.enable(activity)
        setDisabled(false)
    }

    override fun showAd(activity: Activity): Single<AdOpportunity> {
        preloaded = false
        // The emitted value is a modified copy, so the fields of adOpportunity itself are not
        // changed by showing.
        return Single.just(adOpportunity.copy(adAction = AdAction.ERROR, reason = "This is expected fake error"))
                .doOnSuccess {
                    if (it.adAction == AdAction.SHOWN) {
                        adShown()
                    }
                }
    }

    override fun hasAdAvailable(): Boolean {
        return preloaded
    }

    override fun loadAd(activity: Activity): Single<Boolean> {
        // The flag is set inside map, so it only becomes true once the returned Single is
        // subscribed, not when loadAd is called.
        return Single.just(Any())
                .map {
                    preloaded = true
                    preloaded
                }
    }

    override fun isReadyToLoad(): Boolean {
        return true
    }

    override fun onConsentUpdated(activity: Activity, userData: UserData) {
    }
}
