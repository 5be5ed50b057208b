/*
 * Abstracts event metadata creation; create binds the given API token into a new EventDataProvider
 * on each call.
 */
package net.pubnative.hybidx.dataproviders

import net.pubnative.adsbase.EventData

internal interface IEventDataProvider {
    fun generate(placement: String): EventData

    companion object {
        fun create(apiToken: String): IEventDataProvider {
            return EventDataProvider(apiToken)
        }
    }
}
