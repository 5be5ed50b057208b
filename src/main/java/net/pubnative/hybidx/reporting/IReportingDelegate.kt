/*
 * Declares reporting hooks for app open, ad requests, ad opens and ad opportunities. Most calls
 * take user, device, app and event data. Request and ad reports also carry the click and show
 * Statistics that ShowDelegate exposes as ctrInfo.
 */
package net.pubnative.hybidx.reporting

import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.AppData
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.EventData
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.Statistics
import net.pubnative.hybidx.show.AdParams

interface IReportingDelegate {
    fun reportAppOpen(
        userData: UserData,
        deviceData: DeviceData,
        appData: AppData,
        eventData: EventData
    )

    fun reportAdRequest(
        requestResult: Boolean, adOpportunity: AdOpportunity,
        userData: UserData,
        deviceData: DeviceData,
        appData: AppData,
        eventData: EventData,
        ctrInfo: Statistics
    )
    fun onAppStart()
    fun onAdOpen(
        adOpportunity: AdOpportunity,
        adParams: AdParams,
        userData: UserData,
        deviceData: DeviceData,
        appData: AppData,
        eventData: EventData,
        ctrInfo: Statistics
    )

    fun reportAdOp(
        adOpportunity: AdOpportunity,
        adParams: AdParams,
        userData: UserData,
        deviceData: DeviceData,
        appData: AppData,
        eventData: EventData,
        ctrInfo: Statistics
    )

    /**
     * Each entry pairs a placement with a provider; data class equality compares both fields.
     */
    val bannedProviders: List<RtaObjectCompareData>
    fun onAdClosed()
}
