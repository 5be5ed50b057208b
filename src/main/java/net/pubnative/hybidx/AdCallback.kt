/*
 * Listener for ad load results and for events on a shown ad opportunity.
 */
package net.pubnative.hybidx

import net.pubnative.adsbase.AdOpportunity

interface AdCallback {
    fun onAdAvailable(available: Boolean)
    fun onAdFailedToLoad(error: Throwable)
    fun onAdOpened(adOpportunity: AdOpportunity)
    fun onAdFinished(adOpportunity: AdOpportunity)
    /**
     * The opportunity is nullable, so an error may arrive without one.
     */
    fun onAdError(adOpportunity: AdOpportunity?, error: Throwable)
    fun onAdCancelled(adOpportunity: AdOpportunity)
}
