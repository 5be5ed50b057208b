/*
 * Drives the HTML5 IMA wrapper through load and show, with the test calling the page's PNJI bridge
 * methods in place of the page's script. loadAndShow loads the config, checks the player page URL
 * and the filled VAST tag in it, calls "ready" so that an ad becomes available, shows it and
 * checks that the player activity hosts the wrapper's own WebView. Each test then sends the page
 * events for a finished ad with a click, or for an error, and checks the callback events and the
 * daily statistics.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import io.reactivex.processors.PublishProcessor
import net.pubnative.adsbase.AdAction
import net.pubnative.hybidx.wrappers.imahtml.ActivityHtmlImaPlayer
import net.pubnative.hybidx.wrappers.imahtml.HtmlVastWrapper
import net.pubnative.stubs.ShadowAdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Robolectric runs no JavaScript: the test does the player page's part through its PNJI bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class])
class Html5PlayerTest : SdkTest("html5-token") {
    /**
     * HtmlVastWrapper keeps its container under this unfilled placement text, while the tag handed
     * to the page has its macros filled.
     */
    private val placement = "http://localhost:8089/vast/ad.xml?idfa=\${IDFA}&bundle=\${BUNDLE_ID}"

    /**
     * The bridge method is found by name alone, so each name must be declared once; the args must
     * match its parameters in number and type, or invoke throws.
     */
    private fun page(webView: WebView, call: String, vararg args: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("PNJI")
        bridge.javaClass.declaredMethods.single { it.name == call }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /** Loads the config and shows its ad in the player activity, as Android would launch it. */
    private fun loadAndShow(): Pair<WebView, ActivityHtmlImaPlayer> {
        hyBidX.load(activity, "level_end")
        // lastLoadedUrl stays null until the WebView is told to load, so this waits for the
        // wrapper to create its container and load the page.
        waitFor { HtmlVastWrapper.placements[placement]?.let { shadowOf(it.webView).lastLoadedUrl } != null }
        val container = HtmlVastWrapper.placements[placement]!!
        val loaded = Uri.parse(shadowOf(container.webView).lastLoadedUrl)
        // With its query cleared the URL is the HTML5 player page; the VAST tag travels in the url
        // parameter.
        assertEquals("http://localhost:8089/player/ima_html5.html", loaded.buildUpon().clearQuery().toString())
        val tag = loaded.getQueryParameter("url")!!
        // No ${...} macro may be left in the tag, and ${BUNDLE_ID} must become the test app's
        // package.
        assertTrue(tag, tag.endsWith("&bundle=net.pubnative.hybidx") && !tag.contains("\${"))

        // "ready" is what makes the ad available; without it the wait below would time out.
        page(container.webView, "ready")
        waitFor { "available true" in callback.events }
        hyBidX.showAd(activity)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val player = Robolectric.buildActivity(ActivityHtmlImaPlayer::class.java, intent).setup().get()
        // The player shows the wrapper's preloaded WebView as the first child of its content
        // rather than a new one.
        assertSame(container.webView, player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        // Waiting for a subscriber to returnFromAdObserver means the player is listening before
        // the tests send the page's events.
        waitFor { (container.returnFromAdObserver as PublishProcessor).hasSubscribers() }
        return container.webView to player
    }

    @Test
    fun html5AdPlaysToFinishedWithItsClick() {
        val (webView, player) = loadAndShow()
        page(webView, "clicked")
        page(webView, "complete")
        // A finished ad needs both the callback's result and the player activity closing.
        waitFor { callback.finished != null && player.isFinishing }

        // A click followed by complete gives SHOWN with one click, and both are counted in the
        // daily statistics.
        assertEquals(AdAction.SHOWN to 1, callback.finished!!.adAction to callback.finished!!.didClick)
        assertEquals(Statistics(clickedCount = 1, shownCount = 1), hyBidX.dailyStatistics)
    }

    @Test
    fun errorDuringShowGivesAnErrorResult() {
        val (webView, player) = loadAndShow()
        // "error" takes the message as its one argument, and the callback reports it as "error
        // media failed".
        page(webView, "error", "media failed")
        waitFor { callback.events.any { it.startsWith("error") } && player.isFinishing }

        assertEquals(listOf("opened html5 video", "error media failed"), callback.events.filter { !it.startsWith("available") })
        // A show that ends in an error counts neither a show nor a click.
        assertEquals(Statistics(clickedCount = 0, shownCount = 0), hyBidX.dailyStatistics)
    }
}
