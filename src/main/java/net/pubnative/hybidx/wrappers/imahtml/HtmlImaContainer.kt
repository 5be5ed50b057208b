/*
 * Pairs a placement's WebView with the stream that signals the ad ended.
 */
package net.pubnative.hybidx.wrappers.imahtml

import android.webkit.WebView
import io.reactivex.Flowable

class HtmlImaContainer(
    val webView: WebView,
    val returnFromAdObserver: Flowable<Boolean>
)
