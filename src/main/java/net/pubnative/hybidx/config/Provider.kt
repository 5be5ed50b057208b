/*
 * Enumerates ad providers, each paired with a fixed lowercase string in stringVal that code can
 * compare against or send in place of the constant.
 */
package net.pubnative.hybidx.config

enum class Provider (val stringVal :String){
    ADCOLONY("adcolony"),
    ADDAPPTR("addapptr"),
    ADDAPPTR_RV("addapptr_rv"),
    ADMOB("admob"),
    ADMOB_RV("admob_rv"),
    APPLOVIN("applovin"),
    APPLOVIN_RV("applovin_rv"),
    APPODEAL("appodeal"),
    FAIRBID("fairbid"),
    FAIRBID_RV("fairbid_rv"),
    FAN("fan"),
    FAN_RV("fan_rv"),
    FEEDAD("feedad"),
    /**
     * The string need not match the constant name: HTML_VAST maps to "vast_ima_html5", and
     * UNITYADS below maps to "unity".
     */
    HTML_VAST("vast_ima_html5"),
    INNERACTIVE("inneractive"),
    IRONSOURCE("ironsource"),
    IRONSOURCE_RV("ironsource_rv"),
    PUBNATIVE("pubnative"),
    PUBNATIVE_VAST_TAG("pubnative_vast_tag"),
    PUBNATIVE_REWARDED("pubnative_rewarded"),
    SPOTX("spotx"),
    TAPJOY("tapjoy"),
    INMOBI("inmobi"),
    UNITYADS("unity"),
    VAST("vast_ima"),
    FEEDAD_INTERSTITIAL("feedad_interstitial"),
    PUBNATIVE_VAST("pubnative_vast"),
}
