/*
 * Shows preloaded ad wrappers and tracks the outcome. showAd picks a wrapper by VIP status, rCPM
 * and last provider. It emits an AD_OPEN event, then a RESULT event. A SHOWN result bumps the
 * stored counters and records the wrapper. Whatever the outcome, the wrapper is then disabled,
 * reported to the preload delegate, and a new preload starts.
 */
package net.pubnative.hybidx.show

import android.app.Activity
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.hybidx.HyBidXImpl
import net.pubnative.hybidx.Statistics
import net.pubnative.hybidx.preload.IPreloadDelegate
import net.pubnative.hybidx.store.IReadIntStrategy
import net.pubnative.hybidx.store.ISaveIntStrategy

class ShowDelegate(
    private val readIntStrategy: IReadIntStrategy,
    private val saveIntStrategy: ISaveIntStrategy,
    private val preloadDelegate: IPreloadDelegate
) : IShowDelegate {
    /**
     * Set only in onAdShown, to the compareValue of the last shown wrapper.
     */
    private var previousShownProvider: String = ""

    /**
     * Passes value (default 1) to the save strategy under the shown-ads key; how it is stored is
     * up to the strategy.
     */
    private fun incShownAds(value: Int = 1) {
        saveIntStrategy.save(HyBidXImpl.SHOWN_KEY_NAME, value)
    }

    private fun getShownAdsCount(): Int {
        return readIntStrategy.read(HyBidXImpl.SHOWN_KEY_NAME)
    }

    private fun incClickedAds(value: Int = 1) {
        saveIntStrategy.save(HyBidXImpl.CLICKED_KEY_NAME, value)
    }

    private fun getClickedAdsCount(): Int {
        return readIntStrategy.read(HyBidXImpl.CLICKED_KEY_NAME)
    }

    /**
     * Rebuilt from the stores on every read, never cached.
     */
    override val ctrInfo: Statistics
        get() = Statistics(getClickedAdsCount(), getShownAdsCount())

    /**
     * Unique values of wrappers whose show ended SHOWN, kept in memory only; a VIP in here is
     * never preferred again.
     */
    private val shownRtaSet = HashSet<String>()

    /**
     * With nothing preloaded, one RESULT event carries a general passback, and no preload is
     * triggered.
     */
    override fun showAd(activity: Activity): Flowable<ShowEvent> {
        val wrapper = getWrapperToShow()
            ?: return Flowable.just(
                ShowEvent(
                    ShowEventType.RESULT,
                    createGeneralPassbackAdOp()
                )
            )
        return createShowFlowableForWrapper(activity, wrapper)
    }

    private fun createShowFlowableForWrapper(activity: Activity, wrapper: HyBidXWrapper): Flowable<ShowEvent> {
        // concat subscribes to the wrapper's show only after AD_OPEN is emitted, so subscribers
        // always see open before result.
        val openElement: Flowable<ShowEvent> =
            Flowable.just(ShowEvent(ShowEventType.AD_OPEN, wrapper.adOpportunity))
        val resultElement =
            wrapper.showAd(activity)
                .map {
                    ShowEvent(ShowEventType.RESULT, it)
                }
                .doOnSuccess {
                    val adop = it.adOpportunity
                    // Only a SHOWN result counts toward stats and provider rotation.
                    if (adop.adAction === AdAction.SHOWN) {
                        onAdShown(adop, wrapper)
                    }
                }
                .toFlowable()
        // doFinally fires on completion, error or disposal, so a failed show still disables the
        // wrapper and restarts preloading.
        return Flowable.concat(openElement, resultElement)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                notifyWrapperShown(wrapper)
                preloadDelegate.preload(activity)
            }
    }

    private fun onAdShown(adop: AdOpportunity, wrapper: HyBidXWrapper) {
        updateCtr(adop)
        shownRtaSet.add(wrapper.uniqueValue)
        previousShownProvider = wrapper.compareValue
    }

    /**
     * The wrapper is disabled before the preload delegate hears of it.
     */
    private fun notifyWrapperShown(wrapper: HyBidXWrapper) {
        wrapper.disable()
        preloadDelegate.notifyPreloadStateChanged()
        preloadDelegate.wrapperShown(wrapper)
    }

    private fun updateCtr(adop: AdOpportunity) {
        incShownAds()
        // A click is counted only when didClick is exactly 1.
        if (adop.didClick == 1) {
            incClickedAds()
        }
    }

    override fun showAdFromSettings(activity: Activity, wrapper: HyBidXWrapper): Single<AdOpportunity> {
        // The check runs inside flatMap, at subscription time, so a bad wrapper arrives as
        // onError, and doFinally still disables it.
        return Single.just(Any())
            .flatMap {
                assertWrapperIsInTheSystem(wrapper)
                wrapper.showAd(activity)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                if (it.adAction == AdAction.SHOWN) {
                    onAdShown(it, wrapper)
                }
            }
            .doFinally {
                notifyWrapperShown(wrapper)
                preloadDelegate.preload(activity)
            }
    }

    /**
     * A wrapper that is known but not preloaded gets a different message from one that is unknown.
     */
    private fun assertWrapperIsInTheSystem(wrapper: HyBidXWrapper) {
        val allPreloadedList = preloadDelegate.preloadedWrappers
        if (!allPreloadedList.contains(wrapper)) {
            if (preloadDelegate.wrappers.contains(wrapper)) {
                throw IllegalArgumentException("You are trying to show a wrapper that is not preloaded")
            }
            throw IllegalArgumentException("You are trying to show a wrapper that is not in the system")
        }
    }

    /**
     * Example: A (rCPM 5, provider X, last shown) and B (rCPM 3, provider Y), neither maximized,
     * gives B. If only A is preloaded, the final fallback still returns A. A maximized wrapper not
     * yet shown beats both.
     */
    private fun getWrapperToShow(): HyBidXWrapper? {
        //only cpm sort
        val preloadedList = preloadDelegate.preloadedWrappers
            .sortedByDescending { it.adOpportunity.rCPM }
        //VIPs
        val vipListToShow = preloadedList
            .filter { it.adOpportunity.isMaximized && !shownRtaSet.contains(it.uniqueValue) }
            .sortedByDescending { it.adOpportunity.rCPM }

        return vipListToShow.firstOrNull()
            ?: preloadedList.firstOrNull { it.compareValue != previousShownProvider }
                ?: preloadedList.firstOrNull()
    }

    /**
     * Returns the live set, not a copy, so callers see later additions.
     */
    override val shownRtas: Set<String>
        get() = shownRtaSet

    /**
     * A placeholder opportunity with empty strings and zero values whose only meaningful field is
     * the GENERAL_PASSBACK action.
     */
    private fun createGeneralPassbackAdOp(): AdOpportunity {
        return AdOpportunity(
            "",
            "",
            "",
            0.0f,
            0.0f,
            0,
            false,
            null,
            null,
            AdAction.GENERAL_PASSBACK,
            0,
            "general passback",
            false,
            0,
            0,
            null,
            null,
            null
        )
    }
}
