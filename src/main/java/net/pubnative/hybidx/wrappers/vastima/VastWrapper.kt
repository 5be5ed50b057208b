/*
 * Loads and shows a VAST video ad for one placement through the IMA SDK, and reports results
 * through the preload and show subjects inherited from BaseWrapper. enable builds the container,
 * SDK factory and ads loader, and registers the content in a map shared by all instances and keyed
 * by placement. loadAd sends a request and returns the preload subject, which the loader and
 * ad-manager listeners resolve. showAd passes the placement to ActivityImaPlayer and returns a
 * fresh show subject. enable must run before loadAd or showAd, and disable undoes each step of
 * enable.
 */
package net.pubnative.hybidx.wrappers.vastima

import android.app.Activity
import android.widget.FrameLayout

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.BaseWrapper
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.UserData

@Deprecated(message = "Please use HtmlVastWrapper instead.")
class VastWrapper(
        activity: Activity,
        val userData: UserData,
        val deviceData: DeviceData,
        override var adOpportunity: AdOpportunity,
        override var passbackWaitingTime: Int) : BaseWrapper(activity) {

    private var imaContent: ImaContent? = null
    private var sdkFactory: ImaSdkFactory? = null
    private var adsLoader: AdsLoader? = null

    /**
     * Loader-level failure, before any ads manager exists: the pending load resolves false and
     * passbackStartTime is stamped with the current time.
     */
    private val adsManagerErrorListener = AdErrorEvent.AdErrorListener {
        adOpportunity.hasAd = false
        passbackStartTime = System.currentTimeMillis()
        preloadProcessor.onSuccess(false)
    }

    /**
     * Each loaded event destroys any earlier manager first so its listeners stop firing, then
     * wires the new one to the playback listeners and initializes it with no UI elements and the
     * 12,000 ms video timeout.
     */
    private val adsManagerLoadedListener = AdsLoader.AdsLoadedListener { event ->
        val settings = sdkFactory?.createAdsRenderingSettings()
        settings?.setUiElements(emptySet())
        settings?.loadVideoTimeout = LOAD_VIDEO_TIMEOUT
        settings?.setDisableUi(false)
        imaContent?.adsManager?.destroy()
        imaContent?.adsManager = event.adsManager
        imaContent?.adsManager?.addAdErrorListener(adsErrorListener)
        imaContent?.adsManager?.addAdEventListener(adEventListener)
        imaContent?.adsManager?.init(settings)
    }

    /**
     * Set by a playback error and cleared on ALL_ADS_COMPLETED or a new show, so the completion
     * that follows an error leaves adAction at ERROR instead of SHOWN.
     */
    private var errorHappened = false

    private val adsErrorListener: AdErrorEvent.AdErrorListener = AdErrorEvent.AdErrorListener {
        adOpportunity.adAction = AdAction.ERROR
        // Resolve any pending load as failed.
        preloadProcessor.onSuccess(false)
        adOpportunity.hasAd = false
        // For example, error code 1009 with type LOAD gives the reason "1009: LOAD".
        adOpportunity.reason = ("${it.error?.errorCode}: ${it.error?.errorType}")

        // Ignored if the show processor has already completed.
        showProcessor.onSuccess(adOpportunity.copy())
        errorHappened = true
    }

    private val adEventListener = AdEvent.AdEventListener {
        when (it.type) {
            AdEvent.AdEventType.LOADED -> {
                adOpportunity.hasAd = true
                adOpportunity.adAction = AdAction.READY
                // Resolves the pending load as true; a later error on the same subject is ignored.
                preloadProcessor.onSuccess(true)
            }
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                if (!errorHappened) {
                    adOpportunity.adAction = AdAction.SHOWN
                    adOpportunity.hasAd = false
                    showProcessor.onSuccess(adOpportunity.copy())
                }
                errorHappened = false
            }
            AdEvent.AdEventType.CLICKED -> {
                adOpportunity.didClick = 1
            }
            else -> {}
        }
    }

    override fun hasAdAvailable(): Boolean = adOpportunity.hasAd

    /**
     * Each enable makes a new container and loader; enabling a placement again replaces its entry
     * in the shared map.
     */
    override fun enable(activity: Activity) {
        super.enable(activity)
        val container = FrameLayout(activity.applicationContext)
        adOpportunity.didClick = 0
        imaContent = ImaContent(null, container)
        sdkFactory = ImaSdkFactory.getInstance()
        val displayContainer = sdkFactory!!.createAdDisplayContainer()
        displayContainer.adContainer = container
        val imaSdkSettings = sdkFactory!!.createImaSdkSettings()
        adsLoader = sdkFactory!!.createAdsLoader(activity.applicationContext, imaSdkSettings, displayContainer)
        adsLoader?.addAdErrorListener(adsManagerErrorListener)
        adsLoader?.addAdsLoadedListener(adsManagerLoadedListener)
        // The map lives in the companion object, so another instance with the same placement
        // overwrites this entry.
        adContentMap[adOpportunity.placement] = imaContent!!
    }

    /**
     * Listeners are removed before the loader is dropped, so late loader callbacks cannot reach
     * this instance.
     */
    override fun disable() {
        super.disable()
        adOpportunity.didClick = 0
        adOpportunity.hasAd = false
        adsLoader?.removeAdErrorListener(adsManagerErrorListener)
        adsLoader?.removeAdsLoadedListener(adsManagerLoadedListener)
        adsLoader = null
        imaContent?.adsManager?.destroy()
        imaContent?.adsManager = null
        imaContent = null
        adContentMap.remove(adOpportunity.placement)
    }

    override fun onConsentUpdated(activity: Activity, userData: UserData) {}

    override fun showAd(activity: Activity): Single<AdOpportunity> {
        if (imaContent == null) {
            throw IllegalStateException("Not possible to show disabled ad, didnt you forget" +
                    " to enable it?")
        }
        // A new subject per show keeps a finished earlier show from resolving this one at once.
        showProcessor = SingleSubject.create()
        // An error that no completion followed must not suppress this show's completion.
        errorHappened = false
        adOpportunity.adAction = AdAction.SHOWING
        ActivityImaPlayer.showAd(adOpportunity.placement, activity.applicationContext)
        // adShown runs only for SHOWN results, not for ERROR.
        return showProcessor.doOnSuccess {
            if (it.adAction == AdAction.SHOWN) {
                adShown()
            }
        }
    }

    /**
     * The returned Single resolves true on LOADED, and false on a loader error or a playback
     * error.
     */
    override fun loadAd(activity: Activity): Single<Boolean> {
        if (adsLoader == null || sdkFactory == null) {
            throw IllegalStateException("Not possible to load disabled ad, didnt you forget to enable it?")
        }

        preloadProcessor = SingleSubject.create()
        adOpportunity.didClick = 0
        adOpportunity.reason = ""
        adOpportunity.hasAd = false
        adOpportunity.adAction = AdAction.REQUEST

        val request = sdkFactory!!.createAdsRequest()
        // The placement string itself is the VAST tag, with its macros filled from device and user
        // data.
        request.adTagUrl = fillParams(adOpportunity.placement)
        request.setAdWillAutoPlay(false)
        adsLoader!!.requestAds(request)

        return preloadProcessor
    }

    // Substitutes the supported macros in the VAST tag.
    private fun fillParams(vastTag: String): String = fillVastMacros(vastTag, deviceData, userData)

    companion object {
        const val EVENT_OBJECT = "vast_ima"
        // Milliseconds, passed to the rendering settings as the video load timeout.
        private const val LOAD_VIDEO_TIMEOUT = 12 * 1000
        private val adContentMap = HashMap<String, ImaContent>()

        // Exposes the same HashMap as a read-only Map, not a copy.
        internal val adContent: Map<String, ImaContent>
            @Synchronized get() = adContentMap
    }
}
