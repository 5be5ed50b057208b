/*
 * Identifies one event by token, placement, versions, id and time; every instance's origin is
 * "android".
 */
package net.pubnative.adsbase

data class EventData(
    val rtaApiToken: String,
    val rtaAppPlacement: String,
    val rtaLibraryVersion: String,
    val rtaConfigVersion: String,
    val rtaEventId: String,
    val rtaEventIsoTime: String,
) {
    val rtaEventOrigin: String = "android"
}
