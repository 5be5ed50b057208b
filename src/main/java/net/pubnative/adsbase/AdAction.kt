package net.pubnative.adsbase

/**
 * What happened to an ad opportunity; value is the text sent as "RTA App Placement Action".
 */
enum class AdAction(val value: String) {
    REQUEST("request"),
    READY("ready"),
    SHOWING("showing"),
    SHOWN("shown"),
    ERROR("error"),
    CANCELLED("cancelled"),
    GENERAL_PASSBACK("general passback"),
    RESTART("restart"),
}
