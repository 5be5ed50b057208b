/*
 * Keeps a pool of ad wrappers split into a preloaded list and a disabled list, and loads the
 * highest-eCPM ready wrappers in the background until a preload count is reached. initWrappers
 * must run first. It disables and clears both lists, fills the disabled list with the given
 * wrappers and sets the count that preload works toward. preload runs a repeating Rx chain that
 * loads a batch on the main thread and moves each success into the preloaded list. It then repeats
 * at once, repeats after ten seconds, or stops. State changes push a tick to a behavior processor,
 * which observePreloaded maps to hasAd.
 */
package net.pubnative.hybidx.preload

import android.app.Activity
import android.util.Log
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.hybidx.HyBidXImpl
import net.pubnative.hybidx.store.IResetValuesStrategy

class PreloadDelegate(
        val getShownRtas: () -> Set<String>,
        var valuesResetStrategy: IResetValuesStrategy,
        val onAdRequest: (AdOpportunity, Boolean) -> Unit,
        var errorLogger: (Throwable) -> Unit = {}
) :
        IPreloadDelegate {

    // The default applies an Rx timeout, so a load that runs longer than the given milliseconds
    // emits an error instead of a value. createPreloadSingleForWrapper then disables that wrapper
    // and counts it as not preloaded.
    override var failPreloadingOnLongDelayTransformer: (Single<Boolean>, Long) -> SingleSource<Boolean> = { single, timeoutMs -> single.timeout(timeoutMs, TimeUnit.MILLISECONDS) }
    private val TAG = "PreloadDelegate"

    private val PRELOADING_INTERVAL_MS = 10_000L
    private val MAX_MS_TO_PRELOAD = 10_000L

    private var preloadCount = 0

    private val preloadedList = mutableListOf<HyBidXWrapper>()

    private val disabledWrappers = Collections.synchronizedList(mutableListOf<HyBidXWrapper>())

    // It starts with one value, so a new observePreloaded subscriber gets the current hasAd state
    // straight away.
    private val preloadProcessor = BehaviorProcessor.createDefault<Any>(Any())

    private var preloadSubs = CompositeDisposable()

    private var isLoadingInProgress: Boolean = false

    override fun initWrappers(objects: List<HyBidXWrapper>, preloadCount: Int) {
        isLoadingInProgress = false
        this.preloadCount = preloadCount
        // Both lists are changed under the disabledWrappers lock. The same lock is taken when a
        // load succeeds and when a wrapper is shown, so a wrapper moves between the lists in one
        // step.
        synchronized(disabledWrappers) {
            disableAndClearWrapperList(preloadedList)
            disableAndClearWrapperList(disabledWrappers)
            disabledWrappers.addAll(objects)
        }
        notifyPreloadStateChanged()
        valuesResetStrategy.resetDailyValues(HyBidXImpl.SHOWN_KEY_NAME)
        valuesResetStrategy.resetDailyValues(HyBidXImpl.CLICKED_KEY_NAME)
    }

    private fun disableAndClearWrapperList(wrappers: MutableList<HyBidXWrapper>) {
        wrappers.forEach { it.disable() }
        wrappers.clear()
    }

    override fun preload(activity: Activity) {
        // Clearing disposes any earlier preload chain, so only one loop runs at a time.
        preloadSubs.clear()
        setLoadingInProgress(true)

        val sub = Single.just(Any())
                .observeOn(Schedulers.io())
                .flatMap {
                    // Requests only the missing number. For example, a count of 3 with 1 already
                    // preloaded asks for 2 wrappers.
                    createPreloadSingle(activity, preloadCount - preloadedList.size)
                }
                .repeatWhen {
                    it.flatMap {
                        when {
                            //Don't preload if cap reached or there aren't sources to preload
                            preloadCapReached() || !thereAreProvidersToPreload() -> stopFlowable()
                            //Continue with preloading if there are some sources ready to retry
                            isAnyProviderReadyToPreload() -> repeatFlowable()
                            //Continue with preloading after a delay
                            else -> repeatFlowableWithDelay()
                        }
                    }
                }
                .subscribe {
                    setLoadingInProgress(false)
                }
        preloadSubs.add(sub)
    }

    private fun setLoadingInProgress(inProgress: Boolean) {
        synchronized(this) {
            isLoadingInProgress = inProgress
        }
    }

    private fun stopFlowable(): Flowable<Any> {
        return Flowable.empty<Any>()
    }

    private fun repeatFlowableWithDelay(): Flowable<Any> {
        return Flowable.just(Any()).delay(PRELOADING_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun repeatFlowable(): Flowable<Any> {
        return Flowable.just(Any())
    }

    private fun thereAreProvidersToPreload(): Boolean {
        return disabledWrappers.isNotEmpty()
    }

    private fun preloadCapReached(): Boolean {
        return preloadedList.size >= preloadCount
    }

    private fun isAnyProviderReadyToPreload(): Boolean {
        return disabledWrappers.any { it.isReadyToLoad() }
    }

    private fun createPreloadSingle(activity: Activity, preloadCount: Int): Single<Int> {

        // Zero or a negative count means nothing is requested, and the current preloaded size is
        // returned without loading.
        if (preloadCount <= 0) {
            return Single.just(preloadedList.size)
        }

        val wrappers = getWrappersToPreload(preloadCount)

        val singles = wrappers.map { wrapper ->
            createPreloadSingleForWrapper(wrapper, activity)
        }
        //counts the successfully preloaded wrappers once all of them have finished
        return Single.merge(singles)
                .reduce(0) { finalVal, newVal ->
                    return@reduce finalVal + (if (newVal) 1 else 0)
                }
    }

    private fun createPreloadSingleForWrapper(wrapper: HyBidXWrapper, activity: Activity): Single<Boolean> {
        Log.i(TAG, "createPreloadSingleForWrapper() ${wrapper::class.java} ${wrapper.adOpportunity}")

        return Single.just(Any())
                //wrappers are loaded on the main thread
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // The wrapper is enabled before its load starts. Both calls happen on the main
                    // thread because of the observeOn above.
                    wrapper.enable(activity)
                    wrapper.loadAd(activity)
                            .compose {
                                failPreloadingOnLongDelayTransformer(it, MAX_MS_TO_PRELOAD)
                            }
                }
                .doOnSuccess { preloaded ->
                    onAdRequest(wrapper.adOpportunity.copy(), preloaded)
                    //save wrapper
                    if (preloaded) {
                        // On success the wrapper moves to the preloaded list. On failure it is
                        // disabled but stays in disabledWrappers, so a later batch can pick it
                        // again once isReadyToLoad is true.
                        synchronized(disabledWrappers) {
                            preloadedList.add(wrapper)
                            disabledWrappers.remove(wrapper)
                        }
                    } else {
                        wrapper.disable()
                    }
                    notifyPreloadStateChanged()
                }.doOnError {
                    Log.e(TAG, "createPreloadSingleForWrapper() ERROR ${wrapper::class.java} ${wrapper.adOpportunity} ${it.message} ${it.printStackTrace()}")
                    wrapper.disable()
                }
                .onErrorResumeNext {
                    Single.just(false)
                }
    }

    private fun getWrappersToPreload(preloadCount: Int): List<HyBidXWrapper> {
        val result = mutableListOf<HyBidXWrapper>()
        synchronized(disabledWrappers) {
            // Maximized wrappers whose uniqueValue is not among the shown RTAs come first, sorted
            // by eCPM from highest to lowest. The remaining ready wrappers fill any slots left
            // over. For example, with a count of 2, one eligible maximized wrapper and three
            // others, the result is that wrapper plus the highest-eCPM other.
            val maximizedWrappers = disabledWrappers
                    .filter { wrapper ->
                        wrapper.isReadyToLoad() && wrapper.adOpportunity.isMaximized
                                && !getShownRtas().contains(wrapper.uniqueValue)
                    }
                    .sortedByDescending { it.adOpportunity.eCPM }

            val otherWrappers = disabledWrappers
                    .filter { !maximizedWrappers.contains(it) }
                    .filter { wrapper -> wrapper.isReadyToLoad() }
                    .sortedByDescending { it.adOpportunity.eCPM }

            result.addAll(maximizedWrappers.take(preloadCount))
            // If the maximized wrappers already fill the count, this takes zero.
            result.addAll(otherWrappers.take(preloadCount - result.size))
        }
        return result
    }

    override val preloadedWrappers: List<HyBidXWrapper> get() = preloadedList

    // union keeps the preloaded wrappers first and drops duplicates.
    override val wrappers: List<HyBidXWrapper> get() = preloadedList.union(disabledWrappers).toList()

    override fun observePreloaded(distinct: Boolean): Flowable<Boolean> {
        val result = preloadProcessor
                .map {
                    hasAd()
                }

        return if (distinct) {
            // Skips repeated equal values, so subscribers see only changes in hasAd.
            result.distinctUntilChanged()
        } else {
            result
        }
    }

    override fun hasAd(): Boolean {
        return preloadedList.isNotEmpty()
    }

    override fun notifyPreloadStateChanged() {
        preloadProcessor.onNext(Any())
    }

    // This method moves the wrapper but does not push a tick to observers itself.
    override fun wrapperShown(wrapper: HyBidXWrapper) {
        synchronized(disabledWrappers) {
            preloadedList.remove(wrapper)
            disabledWrappers.add(wrapper)
        }
    }
}
