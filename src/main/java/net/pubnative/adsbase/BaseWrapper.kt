package net.pubnative.adsbase

import android.app.Activity
import android.net.Uri
import io.reactivex.subjects.SingleSubject

/**
 * What the wrappers share: the load and show results, the passback wait and the daily cap.
 */
abstract class BaseWrapper(activity: Activity) : HyBidXWrapper {

    /** Replaced by the wrapper on every load; resolved with whether an ad was loaded. */
    protected var preloadProcessor: SingleSubject<Boolean> = SingleSubject.create()

    /** Replaced by the wrapper on every show; resolved with the show's outcome. */
    protected var showProcessor: SingleSubject<AdOpportunity> = SingleSubject.create()

    /** When the latest no fill came; no load is tried until passbackWaitingTime seconds later. */
    protected var passbackStartTime = 0L

    private var disabled = true

    override val uniqueValue: String
        get() = "${adOpportunity.provider}/${adOpportunity.placement}/${adOpportunity.name}"

    override val compareValue: String
        get() = adOpportunity.provider

    override fun enable(activity: Activity) {
        adOpportunity.passbackWaitingTime = passbackWaitingTime
        setDisabled(false)
    }

    override fun disable() {
        setDisabled(true)
    }

    protected fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
    }

    protected fun adShown() {
        adOpportunity.adsShownCount++
    }

    override fun isReadyToLoad(): Boolean {
        val waited = System.currentTimeMillis() - passbackStartTime >= passbackWaitingTime * 1000L
        val cap = adOpportunity.cap
        return waited && (cap < 0 || adOpportunity.adsShownCount < cap)
    }

    /** Fills the VAST tag's device, time, user agent and consent macros. */
    protected fun fillVastMacros(vastTag: String, deviceData: DeviceData, userData: UserData): String =
        vastTag.replace("\${IDFA}", deviceData.adId)
            .replace("\${CB}", System.currentTimeMillis().toString())
            .replace("\${UA}", Uri.encode(System.getProperty("http.agent")))
            .replace("\${CONSENT_STRING}", userData.consentString ?: "")

    /** Fills the VAST tag's macros, ${BUNDLE_ID} among them, from the data given. */
    protected fun fillRequestMacros(vastTag: String, deviceData: DeviceData, appData: AppData, userData: UserData): String =
        fillVastMacros(vastTag, deviceData, userData).replace("\${BUNDLE_ID}", appData.bundleId)
}
