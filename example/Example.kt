// The example app: does an app's part with the SDK under Robolectric, on the stand-in servers of
// stubs/server and their example config. Run it with: mvn -B -q -Pexample test
package net.pubnative.example

import android.app.Activity
import android.os.Looper
import java.io.File
import java.time.Duration
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.hybidx.AdCallback
import net.pubnative.hybidx.HyBidX
import net.pubnative.hybidx.config.ConfigDelegate
import net.pubnative.hybidx.show.AdParams
import net.pubnative.stubs.ShadowAdvertisingIdClient
import net.pubnative.stubs.StubServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Robolectric runs the Android calls on the JVM; tasks posted to the main looper run only when the
 * test idles it, which waitFor and idleFor do.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertisingIdClient::class])
class Example {

    @Test
    fun run() {
        // The URL templates go to the SDK through system properties set before it is created;
        // \${...} is escaped so the placeholders reach the property as literal text.
        System.setProperty("hybidx.configUrlTemplate", "http://localhost:8089/rtaKit/config/android/\${CONFIG_VERSION}/\${BUNDLE_ID}/\${API_TOKEN}.json")
        System.setProperty("hybidx.reportingUrl", "http://localhost:8089/event")
        // use closes the server when the block ends, even when waitFor throws on a timeout.
        StubServer(8089, File("stubs/server/www")).use { server ->
            val app = RuntimeEnvironment.getApplication()
            // setup() runs the activity through create, start and resume, so it can later start
            // the player.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            HyBidX.initialize(app)
            // create takes the API token that the config URL's ${API_TOKEN} is filled with.
            val hyBidX = HyBidX.create(app, "example-token")
            hyBidX.identifyUser("example-user")
            // Written by the callback and polled by waitFor; onAdAvailable(false) leaves
            // adAvailable unchanged, so a later false can't undo an earlier true.
            var adAvailable = false
            var finished = false
            hyBidX.addAdCallback(object : AdCallback {
                override fun onAdAvailable(available: Boolean) {
                    println("callback onAdAvailable($available)")
                    if (available) adAvailable = true
                }
                override fun onAdFailedToLoad(error: Throwable) = println("callback onAdFailedToLoad($error)")
                override fun onAdOpened(adOpportunity: AdOpportunity) = println("callback onAdOpened(${adOpportunity.name})")
                override fun onAdFinished(adOpportunity: AdOpportunity) {
                    println("callback onAdFinished(${adOpportunity.name}, ${adOpportunity.adAction})")
                    finished = true
                }
                override fun onAdError(adOpportunity: AdOpportunity?, error: Throwable) = println("callback onAdError(${error.message})")
                override fun onAdCancelled(adOpportunity: AdOpportunity) = println("callback onAdCancelled(${adOpportunity.name})")
            })

            // The load's outcome arrives only through onAdAvailable, so the next line waits for
            // it.
            hyBidX.load(activity, "level_end")
            waitFor { adAvailable }
            println("config log:\n${ConfigDelegate.configLog}")
            // The level param is one of the report properties printed at the end.
            hyBidX.showAd(activity, AdParams().withParam("level", 3))

            // Android would start the player activity that the SDK asked for
            val player = shadowOf(app).nextStartedActivity
            // Robolectric only records the intent, so the player is built from it; component!!
            // throws if no activity was started.
            Robolectric.buildActivity(Class.forName(player.component!!.className) as Class<Activity>, player).setup()
            // idleFor moves the main looper's clock 6 seconds ahead, so tasks posted with delays
            // up to that long run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            waitFor { finished }

            println("dailyStatistics: ${hyBidX.dailyStatistics}")
            // Reports arrive after the ad finishes, so this waits for an Ad Opportunity report,
            // matching its quoted name in the raw JSON text, before printing.
            waitFor { server.reports.any { it.contains("\"Ad Opportunity\"") } }
            println("reports received by the stand-in server:")
            // Each report must have an eventName and a properties object, or getString and
            // getJSONObject throw.
            server.reports.map { JSONObject(it) }.forEach { report ->
                val properties = report.getJSONObject("properties")
                // Only the listed keys this report has are printed, as key=value pairs joined by
                // ", "; a report with none prints an empty detail.
                val detail = listOf("AppStartType", "RTA Provider Placement Name", "RTA Provider Response Action", "RTA App Placement Action", "level")
                    .filter { properties.has(it) }.joinToString { "$it=${properties.get(it)}" }
                println("  ${report.getString("eventName")}: $detail")
            }
        }
    }

    /**
     * Tries the condition up to 1500 times, idling the main looper and sleeping 20 ms between
     * tries, so it gives up after about 30 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1500) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Reached only when all 1500 tries returned false.
        throw IllegalStateException("timed out")
    }
}
