/*
 * Groups the app's version, build number, bundle id and store details as one immutable value.
 */
package net.pubnative.adsbase

data class AppData(
    val version: String,
    val buildNumber: Int,
    val bundleId: String,
    val storeName: String,
    val storeId: String,
    val appName: String,
    val category: String,
    val storeUrl: String,
)
