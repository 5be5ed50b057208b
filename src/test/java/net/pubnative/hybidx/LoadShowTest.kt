/*
 * Runs the SDK on the example-token config from the local server and checks load, show through the
 * IMA player, an error during show, the passback wait and the daily cap, callback errors, user
 * data merging, callback removal and the lifecycle hooks. Reports reach the server asynchronously,
 * so every check on them waits with waitFor first. Several tests install FillingWrapper instances
 * straight into the preload delegate to check wrapper behavior without a config.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewGroup
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdsManager
import java.time.Duration
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.config.ConfigDelegate
import net.pubnative.hybidx.show.AdParams
import net.pubnative.hybidx.wrappers.vastima.ActivityImaPlayer
import net.pubnative.hybidx.wrappers.vastima.VastWrapper
import net.pubnative.stubs.ShadowAdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class])
class LoadShowTest : SdkTest("example-token") {
    /**
     * Waits for an available ad and both Ad Request reports, so each test starts with "video high"
     * loaded and "video empty" already answered with no fill.
     */
    private fun loadUntilAvailable() {
        hyBidX.load(activity, "level_end")
        waitFor { hyBidX.isAdAvailable() && server.reportsNamed("Ad Request").size == 2 }
    }

    @Test
    fun loadMakesAnAdAvailableAndReportsIt() {
        loadUntilAvailable()
        waitFor { "available true" in callback.events }
        // The first load's App Open report has AppStartType "install".
        assertEquals("install", server.reportsNamed("App Open").single().property("AppStartType"))
        val requests = server.reportsNamed("Ad Request")
            .associate { it.property("RTA Provider Placement Name") to it.property("RTA Provider Response Action") }
        // Only the two objects that pass the config checks send requests; the other objects'
        // reasons appear in the config log checked next.
        assertEquals(mapOf("video high" to "ad ready", "video empty" to "no fill"), requests)
        assertEquals(setOf("video high", "video empty"), hyBidX.preloadDelegate.wrappers.map { it.adOpportunity.name }.toSet())
        listOf(
            "'video off' is not enabled", "'video old os' is not supported",
            "'video vip' is not part of this audience", "Provider 'othernet' is not supported",
        ).forEach { assertTrue(it, ConfigDelegate.configLog.contains(it)) }
        // the config's AdMob key becomes the app's AdMob id
        assertEquals("example-admob-app-id", activity.applicationInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID"))

        // A second load sends another App Open, this time with AppStartType "start".
        hyBidX.load(activity, "level_end")
        waitFor { server.reportsNamed("App Open").size == 2 }
        assertEquals(listOf("install", "start"), server.reportsNamed("App Open").map { it.property("AppStartType") })
    }

    @Test
    fun showPlaysTheAdToFinishedAndReportsIt() {
        loadUntilAvailable()
        hyBidX.showAd(activity, AdParams().withParam("level", 3))
        val app = RuntimeEnvironment.getApplication()
        // showAd asks for the player activity; the test builds it from the recorded intent, since
        // Robolectric only records it.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ActivityImaPlayer::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(ActivityImaPlayer::class.java, intent).setup().get()
        waitFor { "opened video high" in callback.events }
        val pending = app.getSharedPreferences("reporting_sp", Context.MODE_PRIVATE)
        // While the ad is open its record stays saved, which CreateTest relies on to ban and
        // report an ad that never closed.
        assertTrue(pending.contains("PENDING_ADOP_KEY"))

        // The ad view is the first child of the content's first child; clicking it counts the
        // click reported below.
        val adView = (player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        adView.performClick()
        // Six seconds of looper time let the ad play to its end without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { callback.finished != null }

        assertTrue(player.isFinishing)
        assertEquals(listOf("opened video high", "finished video high"), callback.events.filter { !it.startsWith("available") })
        assertEquals(Statistics(clickedCount = 1, shownCount = 1), hyBidX.dailyStatistics)
        // Finishing the show removes the pending record.
        assertFalse(pending.contains("PENDING_ADOP_KEY"))
        waitFor { server.reportsNamed("Ad Opportunity").isNotEmpty() }
        val report = server.reportsNamed("Ad Opportunity").single()
        assertEquals("shown", report.property("RTA App Placement Action"))
        assertEquals("true", report.property("RTA App Placement Ad Clicked"))
        // The level from AdParams comes back in the report as the number 3, not as text.
        assertEquals(3, report.property("level"))
        // the shown wrapper is preloaded again
        waitFor { hyBidX.isAdAvailable() }
    }

    @Test
    fun errorDuringShowGivesAnErrorAndTheNextShowStillFinishes() {
        loadUntilAvailable()
        val app = RuntimeEnvironment.getApplication()
        hyBidX.showAd(activity)
        Robolectric.buildActivity(ActivityImaPlayer::class.java, shadowOf(app).nextStartedActivity).setup()
        // the IMA SDK reports a playback error to the ads manager's listeners, and no completion
        val placement = hyBidX.preloadDelegate.wrappers.single { it.adOpportunity.name == "video high" }.adOpportunity.placement
        // VastWrapper.adContent holds the ads manager for each placement, and its error listeners
        // are read by reflection from the errorListeners field.
        val adsManager = VastWrapper.adContent[placement]!!.adsManager!!
        @Suppress("UNCHECKED_CAST")
        val listeners = AdsManager::class.java.getDeclaredField("errorListeners").apply { isAccessible = true }.get(adsManager) as List<AdErrorEvent.AdErrorListener>
        // toList copies the listeners, so a listener that removes itself during the call can't
        // disturb the loop.
        listeners.toList().forEach { it.onAdError(AdErrorEvent(AdError(405, "PLAYBACK"))) }
        waitFor { "error 405: PLAYBACK" in callback.events }

        // After the error the wrapper becomes available again, so a second show can run to its
        // end.
        waitFor { hyBidX.isAdAvailable() }
        hyBidX.showAd(activity)
        Robolectric.buildActivity(ActivityImaPlayer::class.java, shadowOf(app).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { callback.finished != null }
        // The show that failed isn't counted; only the second one is.
        assertEquals(Statistics(clickedCount = 0, shownCount = 1), hyBidX.dailyStatistics)
    }

    @Test
    fun noFillWrapperWaitsItsPassbackTimeAndCappedOneStops() {
        loadUntilAvailable()
        val empty = hyBidX.preloadDelegate.wrappers.single { it.adOpportunity.name == "video empty" }
        // With 1 second, isReadyToLoad needs now minus the no-fill time to reach 1000 ms: false
        // right after the load, true after 1100 ms.
        empty.passbackWaitingTime = 1
        assertFalse(empty.isReadyToLoad())
        Thread.sleep(1100)
        assertTrue(empty.isReadyToLoad())

        // With cap 1, isReadyToLoad holds while adsShownCount is 0 and fails once one show has
        // made it 1.
        val capped = FillingWrapper(activity, adOp("capped", cap = 1))
        assertTrue(capped.isReadyToLoad())
        capped.showAd(activity).blockingGet()
        assertFalse(capped.isReadyToLoad())
    }

    @Test
    fun showWithoutAdAndLoadOfAMissingPlacementFail() {
        // With nothing loaded, showAd reports "No ad is preloaded" through the callback rather
        // than throwing.
        hyBidX.showAd(activity)
        waitFor { callback.events.isNotEmpty() }
        assertEquals(listOf("error No ad is preloaded"), callback.events)

        // An unknown placement ends in onAdFailedToLoad.
        hyBidX.load(activity, "no_such_placement")
        waitFor { "failed to load" in callback.events }
    }

    @Test
    fun userDataMergesAndRemovedCallbacksHearNothing() {
        hyBidX.identifyUser("user-1")
        // Assigning userData keeps the userId from identifyUser, so the new object's fields are
        // merged with the existing ones.
        hyBidX.userData = UserData().apply { age = 30 }
        assertEquals("user-1" to 30, hyBidX.userData.userId to hyBidX.userData.age)

        val removed = RecordingCallback()
        // A callback removed before the show hears nothing, while the test's own callback still
        // gets the error.
        hyBidX.addAdCallback(removed)
        hyBidX.removeAdCallback(removed)
        hyBidX.showAd(activity)
        assertEquals(listOf("error No ad is preloaded"), callback.events)
        assertEquals(emptyList<String>(), removed.events)

        // After clearAdCallbacks even the test's own callback gets nothing, so its events stay at
        // one.
        hyBidX.clearAdCallbacks()
        hyBidX.showAd(activity)
        assertEquals(1, callback.events.size)
    }

    @Test
    fun lifecycleHooksReachEveryWrapperAndDestroyStopsAvailabilityUpdates() {
        hyBidX.load(activity, "no_such_placement")
        waitFor { "failed to load" in callback.events }
        // The failed load reports no ad available first, then the load failure.
        assertEquals(listOf("available false", "failed to load"), callback.events)
        val wrappers = listOf(adOp("first"), adOp("second")).map { FillingWrapper(activity, it) }
        hyBidX.preloadDelegate.initWrappers(wrappers, 2)

        // The consent key is saved before onCreate, so the wrappers only get it when onCreate
        // passes it on; the hooks list below starts with "consent" for that reason.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "TCF-1").commit()
        assertEquals(listOf(null, null), wrappers.map { it.consent })
        hyBidX.onCreate(activity)
        assertEquals(listOf("TCF-1", "TCF-1"), wrappers.map { it.consent })

        hyBidX.onStart(activity)
        hyBidX.onResume(activity)
        hyBidX.onPause(activity)
        hyBidX.onStop(activity)
        hyBidX.onDestroy(activity)
        // Every wrapper gets every hook once, in the order they were called.
        val hooks = listOf("consent", "create", "start", "resume", "pause", "stop", "destroy")
        assertEquals(listOf(hooks, hooks), wrappers.map { it.hooks })

        // After onDestroy the preload still fills both wrappers, but the callback gets no
        // availability event.
        hyBidX.preloadDelegate.preload(activity)
        waitFor { hyBidX.preloadDelegate.preloadedWrappers.size == 2 }
        assertTrue(hyBidX.isAdAvailable())
        assertEquals(listOf("available false", "failed to load"), callback.events)
    }
}
