/*
 * Checks what HyBidX.create does at start. An ad opened but never closed by one instance is saved
 * in the reporting_sp preferences; the next create turns it into a banned pair of placement and
 * provider, removes the saved record and sends one Ad Opportunity report with the action
 * "restart". A second test points reporting at an unparsable URL and checks that the failure only
 * reaches stderr and never the default uncaught exception handler.
 */
package net.pubnative.hybidx

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.hybidx.reporting.RtaObjectCompareData
import net.pubnative.hybidx.show.AdParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CreateTest {

    @Test
    fun createBansThePairOfAnAdThatNeverClosed() = startServers().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val first = HyBidX.create(app, "token") as HyBidXImpl
        assertEquals(emptyList<RtaObjectCompareData>(), first.reportingDelegate.bannedProviders)

        // The placement here is the tag URL that later forms the banned pair; a cap of -1 means no
        // limit, since isReadyToLoad accepts any negative cap.
        val adOp = AdOpportunity("vast_ima", "http://localhost/tag.xml", "video", 2f, 3f, -1, false, null, null)
        // onAdOpen with no matching close leaves the ad pending, as LoadShowTest shows with
        // PENDING_ADOP_KEY while a player is open.
        first.reportingDelegate.onAdOpen(
            adOp, AdParams(), first.userData, first.deviceData, first.appData,
            first.eventDataProvider.generate("level_end"), first.dailyStatistics
        )

        // A second create on the same application reads the pending ad and bans its placement and
        // provider.
        val second = HyBidX.create(app, "token") as HyBidXImpl
        assertEquals(
            listOf(RtaObjectCompareData("http://localhost/tag.xml", "vast_ima")),
            second.reportingDelegate.bannedProviders
        )
        val saved = app.getSharedPreferences("reporting_sp", Context.MODE_PRIVATE)
        // The pending record is gone after the second create has read it.
        assertFalse(saved.contains("PENDING_ADOP_KEY"))
        // the ad that never closed is reported on the next start
        waitFor { server.reportsNamed("Ad Opportunity").isNotEmpty() }
        assertEquals("restart", server.reportsNamed("Ad Opportunity").single().property("RTA App Placement Action"))
    }

    @Test
    fun reportToAMalformedUrlIsDroppedWithoutCrashing() {
        // Both uncaught exceptions and stderr are captured, so the wait ends either on a crash or
        // once the MalformedURLException has been written.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val err = ByteArrayOutputStream()
        val stdErr = System.err
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        System.setErr(PrintStream(err, true))
        // The property is cleared in finally so that later tests in the same JVM go back to the
        // default reporting URL.
        System.setProperty("hybidx.reportingUrl", "not a url")
        try {
            val sdk = HyBidX.create(RuntimeEnvironment.getApplication(), "token") as HyBidXImpl
            sdk.reportingDelegate.reportAppOpen(sdk.userData, sdk.deviceData, sdk.appData, sdk.eventDataProvider.generate("level_end"))
            waitFor { uncaught.isNotEmpty() || "MalformedURLException" in err.toString() }
        } finally {
            System.setErr(stdErr)
            Thread.setDefaultUncaughtExceptionHandler(null)
            System.clearProperty("hybidx.reportingUrl")
        }
        // The wait ended through stderr alone: nothing reached the uncaught handler.
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
