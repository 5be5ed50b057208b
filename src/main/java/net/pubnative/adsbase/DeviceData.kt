/*
 * Groups the device's ad id, OS, screen, connection and locale details as one immutable value;
 * adTrackingLimited and locationPublicIp are the only nullable fields, and BaseWrapper puts adId
 * into a VAST tag's ${IDFA} macro.
 */
package net.pubnative.adsbase

data class DeviceData(
    val adId: String,
    val sdkVersion: String,
    val brand: String,
    val manufacturer: String,
    val carrier: String,
    val model: String,
    val osVersionName: String,
    val osVersionCode: Int,
    val screenDpi: Int,
    val screenHeight: Int,
    val screenWidth: Int,
    val googlePlayServicesInstalled: Boolean,
    val operatingSystem: String,
    val connectionType: String,
    val language: String,
    val country: String,
    val timeZone: String,
    val adTrackingLimited: Boolean?,
    val locationPublicIp: String?,
)
