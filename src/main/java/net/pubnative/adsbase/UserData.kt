package net.pubnative.adsbase

/**
 * What the app and the consent keys tell about the user; every field may be unknown.
 */
class UserData {
    var userId: String? = null
    var gender: String? = null
    var age: Int? = null
    var locationPublicIp: String? = null
    var advertisingId: String? = null
    var consentString: String? = null
    var audience: String? = null
    var subjectToGdpr: Boolean? = null
}
