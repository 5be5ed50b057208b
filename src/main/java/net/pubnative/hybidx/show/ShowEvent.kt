/*
 * Pairs a ShowEventType with the AdOpportunity it concerns, as one value.
 */
package net.pubnative.hybidx.show

import net.pubnative.adsbase.AdOpportunity

data class ShowEvent(
    val eventType: ShowEventType,
    val adOpportunity: AdOpportunity
)
