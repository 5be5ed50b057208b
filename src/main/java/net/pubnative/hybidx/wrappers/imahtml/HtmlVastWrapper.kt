/*
 * Plays a VAST ad through an HTML5 player page in a WebView and is driven by callbacks the page
 * makes through the "PNJI" interface. The required order is enable, then loadAd, then showAd.
 * enable builds the WebView and registers it under the placement in the shared placements map.
 * loadAd points the WebView at the player and returns a Single that ready, passback or error
 * resolves. showAd opens ActivityHtmlImaPlayer and returns a Single that complete, passback or
 * error resolves. Those show-time callbacks also emit on returnFromAdObserver, which closes the
 * activity, and disable destroys the WebView and removes the map entry.
 */
package net.pubnative.hybidx.wrappers.imahtml

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.preference.PreferenceManager
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import io.reactivex.subjects.SingleSubject
import java.net.URLEncoder
import java.util.HashMap
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.AppData
import net.pubnative.adsbase.BaseWrapper
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.R

class HtmlVastWrapper(activity: Activity,
                         val userData: UserData,
                         val deviceData: DeviceData,
                         val appData: AppData,
                         override var adOpportunity: AdOpportunity,
                         override var passbackWaitingTime: Int) : BaseWrapper(activity) {

    /**
     * Shared with the player activity through the container, and emits true whenever a shown ad
     * ends; only current subscribers receive it.
     */
    private val returnFromAdObserver = PublishProcessor.create<Boolean>()
    private var webView: WebView? = null

    companion object {
        const val EVENT_OBJECT = "vast_ima_html5"
        /**
         * Shared by every wrapper instance and the player activity, and keyed by placement, so
         * enabling a second wrapper with the same placement replaces the entry.
         */
        var placements: MutableMap<String, HtmlImaContainer> = HashMap()
    }

    override fun hasAdAvailable(): Boolean {
        return adOpportunity.hasAd
    }

    override fun disable() {
        super.disable()
        adOpportunity.didClick = 0
        adOpportunity.hasAd = false
        val webView = placements[adOpportunity.placement]?.webView
        if (webView != null) {
            (webView.parent as ViewGroup?)?.removeAllViews()
            webView.loadUrl("about:blank")
            webView.destroy()
        }
        placements.remove(adOpportunity.placement)
    }

    @Suppress("DEPRECATION")
    override fun enable(activity: Activity) {
        super.enable(activity)
        adOpportunity.didClick = 0
        // Built on the application context so that the view can outlive activities and be moved
        // into the player activity.
        val webView = WebView(activity.applicationContext)
        this.webView = webView
        initWebView(webView)
        placements[adOpportunity.placement] = HtmlImaContainer(webView, returnFromAdObserver)
    }

    @Suppress("PLUGIN_WARNING")
    override fun showAd(activity: Activity): Single<AdOpportunity> {
        val html5Container = placements[adOpportunity.placement]
        // Fails at call time rather than through the returned Single when showAd is called before
        // enable or after disable.
        if (html5Container == null || html5Container.webView == null) {
            throw IllegalStateException("Not possible to show disabled ad, didnt you forget to enable it?")
        }

        // A fresh subject per show keeps an earlier result from being replayed, and SHOWING is the
        // state the JS callbacks check to tell show failures from load failures.
        showProcessor = SingleSubject.create()
        adOpportunity.adAction = AdAction.SHOWING
        ActivityHtmlImaPlayer.show(activity.applicationContext, adOpportunity.placement)
        return showProcessor
                .doOnSuccess {
                    if (it.adAction == AdAction.SHOWN) {
                        adShown()
                    }
                }
    }

    override fun loadAd(activity: Activity): Single<Boolean> {
        adOpportunity.reason = ""
        preloadProcessor = SingleSubject.create()
        // Reads the consent string stored under the IAB TCF key in default preferences, using an
        // empty string when it is absent.
        userData.consentString = PreferenceManager.getDefaultSharedPreferences(activity).getString("IABTCF_TCString", "").toString()
        val url = if (adOpportunity.playerUrl.isNullOrBlank())
            activity.getString(R.string.ima_html5_link)
        else adOpportunity.playerUrl
        // The player receives the request built by fillRequestMacros as one URL-encoded "url"
        // query parameter.
        webView?.loadUrl("${url}?url=" + URLEncoder
                .encode(fillRequestMacros(adOpportunity.placement, deviceData, appData, userData), "UTF-8"))
        // Resolves only when the page calls ready, passback or error.
        return preloadProcessor
    }

    override fun onConsentUpdated(activity: Activity, userData: UserData) {
    }

    @SuppressLint("JavascriptInterface")
    private fun initWebView(webView: WebView) {
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.setAppCachePath(webView.context.cacheDir.absolutePath)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, playback may start without a user gesture.
            webView.settings.mediaPlaybackRequiresUserGesture = false
        }

        // Remote WebView debugging is switched on only for debuggable app builds on API 19 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                (webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }

        // jsListener is a property initialized at construction, so it already exists when enable
        // calls this method.
        webView.addJavascriptInterface(jsListener, "PNJI")
    }

    private val jsListener = object {
        @JavascriptInterface
        fun ready() {
            adOpportunity.adAction = AdAction.READY
            adOpportunity.hasAd = true
            preloadProcessor.onSuccess(true)
        }

        @JavascriptInterface
        fun passback() {
            // While showing, this ends the show with ERROR and closes the player, and otherwise it
            // fails the load, records passbackStartTime and resolves preload with false.
            if (adOpportunity.adAction == AdAction.SHOWING) {
                adOpportunity.adAction = AdAction.ERROR
                returnFromAdObserver.onNext(true)
                showProcessor.onSuccess(adOpportunity.copy())
            } else {
                passbackStartTime = System.currentTimeMillis()
                adOpportunity.hasAd = false
                preloadProcessor.onSuccess(false)
            }
        }

        @JavascriptInterface
        @Suppress("UNUSED_PARAMETER")
        fun impression() {
            // Impressions from the player are not reported
        }

        @JavascriptInterface
        fun clicked() {
            // Stays 1 until enable or disable resets it to 0.
            adOpportunity.didClick = 1
        }

        @Suppress("UNUSED_PARAMETER")
        @JavascriptInterface
        fun complete() {
            // SHOWN makes showAd's doOnSuccess call adShown, and clearing hasAd stops the same ad
            // from being shown again.
            adOpportunity.adAction = AdAction.SHOWN
            adOpportunity.hasAd = false
            returnFromAdObserver.onNext(true)
            // The show result is a copy, so later changes to adOpportunity do not reach
            // subscribers.
            showProcessor.onSuccess(adOpportunity.copy())
        }

        @JavascriptInterface
        fun error(errorMsg : String?) {
            if (adOpportunity.adAction == AdAction.SHOWING) {
                // A null message is stored as an empty reason.
                adOpportunity.reason = errorMsg ?: ""
                adOpportunity.adAction = AdAction.ERROR
                returnFromAdObserver.onNext(true)
                showProcessor.onSuccess(adOpportunity.copy())
            } else {
                passbackStartTime = System.currentTimeMillis()
                adOpportunity.hasAd = false
                preloadProcessor.onSuccess(false)
            }
        }
    }
}
