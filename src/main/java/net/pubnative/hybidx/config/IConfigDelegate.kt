/*
 * Contract for configuration: RTA object lists as a Single, a default preload count, and
 * per-provider API key lookup.
 */
package net.pubnative.hybidx.config

import io.reactivex.Single

interface IConfigDelegate {
    fun getRtaDtoList(apiToken: String, placement: String, packageName :String): Single<List<HyBidXObjectDto>>
    fun getDefaultPreloadCount() : Int
    fun isThereKeyForProvider(provider: Provider): Boolean
    fun getApiKeyForProvider(provider: Provider):String
}
