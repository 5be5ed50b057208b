package net.pubnative.hybidx

import android.app.Activity
import android.os.Looper
import io.reactivex.Single
import java.io.File
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.BaseWrapper
import net.pubnative.adsbase.UserData
import net.pubnative.stubs.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers on this machine and points the SDK at them. */
fun startServers(): StubServer {
    System.setProperty("hybidx.configUrlTemplate", "http://localhost:8089/rtaKit/config/android/\${CONFIG_VERSION}/\${BUNDLE_ID}/\${API_TOKEN}.json")
    System.setProperty("hybidx.reportingUrl", "http://localhost:8089/event")
    return StubServer(8089, File("src/test/resources/www"), File("stubs/server/www"))
}

/** Runs the main looper until the condition holds, as the app's main thread would. */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** The reports of one event name that the stand-in received, as JSON. */
fun StubServer.reportsNamed(eventName: String): List<JSONObject> =
    reports.toList().map { JSONObject(it) }.filter { it.getString("eventName") == eventName }

fun JSONObject.property(name: String): Any? = getJSONObject("properties").opt(name)

/** Records each callback as a line. */
class RecordingCallback : AdCallback {
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    var finished: AdOpportunity? = null

    override fun onAdAvailable(available: Boolean) { events.add("available $available") }
    override fun onAdFailedToLoad(error: Throwable) { events.add("failed to load") }
    override fun onAdOpened(adOpportunity: AdOpportunity) { events.add("opened ${adOpportunity.name}") }
    override fun onAdFinished(adOpportunity: AdOpportunity) { finished = adOpportunity; events.add("finished ${adOpportunity.name}") }
    override fun onAdError(adOpportunity: AdOpportunity?, error: Throwable) { events.add("error ${error.message}") }
    override fun onAdCancelled(adOpportunity: AdOpportunity) { events.add("cancelled ${adOpportunity.name}") }
}

fun adOp(name: String, provider: String = "vast_ima", rCPM: Float = 1f, eCPM: Float = rCPM, maximized: Boolean = false, cap: Int = -1) =
    AdOpportunity(provider, "placement-$name", name, eCPM, rCPM, cap, maximized, null, null)

/** A wrapper whose loads always fill and whose shows always complete. */
class FillingWrapper(activity: Activity, override var adOpportunity: AdOpportunity, override var passbackWaitingTime: Int = 0) :
    BaseWrapper(activity) {
    override fun hasAdAvailable() = adOpportunity.hasAd
    override fun loadAd(activity: Activity): Single<Boolean> = Single.fromCallable { adOpportunity.hasAd = true; true }
    override fun showAd(activity: Activity): Single<AdOpportunity> = Single.fromCallable {
        adShown()
        adOpportunity.hasAd = false
        adOpportunity.copy(adAction = AdAction.SHOWN)
    }
    var consent: String? = null
    val hooks = mutableListOf<String>()
    override fun onConsentUpdated(activity: Activity, userData: UserData) { consent = userData.consentString; hooks.add("consent") }
    override fun onCreate(activity: Activity) { hooks.add("create") }
    override fun onStart(activity: Activity) { hooks.add("start") }
    override fun onResume(activity: Activity) { hooks.add("resume") }
    override fun onPause(activity: Activity) { hooks.add("pause") }
    override fun onStop(activity: Activity) { hooks.add("stop") }
    override fun onDestroy(activity: Activity) { hooks.add("destroy") }
}

/** A HyBidX from create() on a token's config from the stand-in servers, with a recording callback. */
abstract class SdkTest(private val token: String) {
    protected lateinit var server: StubServer
    protected lateinit var activity: Activity
    protected lateinit var hyBidX: HyBidXImpl
    protected val callback = RecordingCallback()

    @Before
    fun startSdk() {
        server = startServers()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        hyBidX = HyBidX.create(RuntimeEnvironment.getApplication(), token) as HyBidXImpl
        hyBidX.addAdCallback(callback)
    }

    @After
    fun stopSdk() {
        hyBidX.onDestroy(activity)
        // as a next load would: the wrappers are disabled, which frees their shared player views
        hyBidX.preloadDelegate.initWrappers(emptyList(), 0)
        server.close()
    }
}
