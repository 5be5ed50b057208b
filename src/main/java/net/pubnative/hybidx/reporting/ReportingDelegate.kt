/*
 * Builds JSON analytics events about app starts, ad requests and ad opportunities, and posts each
 * one to reportingUrl on its own background thread. Every event goes through createEventJsonBody,
 * which wraps a flat "properties" object made by mergeJson from device, app, user and event fields
 * plus event-specific fields; reportEventRaw then sends it. SharedPreferences keep two pieces of
 * state across launches: a first-start flag and a pending restart opportunity, written by onAdOpen
 * and cleared by onAdClosed. If an ad was opened but never closed, the next onAppStart finds the
 * saved body, records its placement and provider in bannedProviders, reports it and deletes it.
 */
package net.pubnative.hybidx.reporting

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.AppData
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.EventData
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.Statistics
import net.pubnative.hybidx.show.AdParams
import org.json.JSONObject

internal class ReportingDelegate(
    context: Context,
    val reportingUrl: String
) : IReportingDelegate {
    private val TAG = "ReportingDelegate"
    /**
     * Private preferences file holding the pending restart body and the first-start flag. Both
     * survive process death, which is what lets onAppStart see an ad that was opened but never
     * closed.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("reporting_sp",
            Context.MODE_PRIVATE
        )

    companion object {
        // Key under which onAdOpen stores the full JSON body of the opened opportunity, already
        // marked RESTART.
        private val PENDING_ADOP_KEY = "PENDING_ADOP_KEY"
        private val FIRST_APP_START_KEY = "FIRST_APP_START_KEY"
        // Property names written into "properties". rememberBannedProvider reads these same two
        // keys back from the saved body, so renaming them changes both the report and the
        // read-back.
        private val AD_PROVIDER_KEY = "RTA Provider SDK"
        private val AD_PLACEMENT_KEY = "RTA Provider Placement"
    }

    /**
     * Holds at most one entry, because rememberBannedProvider clears it before adding. It is
     * filled only from a saved body at app start.
     */
    private val bannedProviderList = ArrayList<RtaObjectCompareData>()

    /**
     * Returns the backing list itself, so callers see any later change made by
     * rememberBannedProvider.
     */
    override val bannedProviders: List<RtaObjectCompareData>
        get() = bannedProviderList

    override fun onAppStart() {
        // No saved body means the last opened ad was closed normally, or none was opened, so
        // nothing is reported.
        val savedBody = sp.getString(PENDING_ADOP_KEY, null) ?: return
        // Must run before reportRestartAdop, whose finally block deletes the body from
        // preferences.
        rememberBannedProvider(savedBody)
        reportRestartAdop(savedBody)
    }

    private fun rememberBannedProvider(postBody: String) {
        try {
            val json = JSONObject(postBody)
            val properties = json.getJSONObject("properties")
            val placement = properties.getString(AD_PLACEMENT_KEY)
            val provider = properties.getString(AD_PROVIDER_KEY)
            bannedProviderList.clear()
            bannedProviderList.add(RtaObjectCompareData(placement, provider))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "error reporting App Restart adopportunity", ex)
        }
    }

    private fun reportRestartAdop(savedBody: String) {
        try {
            val body = JSONObject(savedBody)
            reportEventRaw(body)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "error reporting App Restart adopportunity", ex)
        } finally {
            removeRestartAdop()
        }

    }

    override fun onAdOpen(adOpportunity: AdOpportunity, adParams: AdParams, userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData, ctrInfo: Statistics) {
        // The stored copy carries AdAction.RESTART, so if onAppStart later sends it, it reports as
        // a restart rather than as the original action.
        val restartAdop = adOpportunity.copy(adAction = AdAction.RESTART)
        val adopJson = createAdopFullBody(restartAdop, adParams, userData, deviceData, appData, eventData, ctrInfo)
        // commit writes synchronously, so the body is on disk when this call returns. apply would
        // only queue the write, and a process kill right afterwards could lose it.
        sp.edit().putString(PENDING_ADOP_KEY, adopJson.toString()).commit()
    }

    override fun onAdClosed() {
        // Normal close path. Clearing the key means the next onAppStart reports nothing.
        removeRestartAdop()
    }

    private fun removeRestartAdop() {
        sp.edit().remove(PENDING_ADOP_KEY).commit()
    }

    override fun reportAdOp(adOpportunity: AdOpportunity, adParams: AdParams, userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData, ctrInfo: Statistics) {
        val eventBody = createAdopFullBody(adOpportunity, adParams, userData, deviceData, appData, eventData, ctrInfo)
        reportEventRaw(eventBody)
    }

    private fun createAdopFullBody(adOpportunity: AdOpportunity, adParams: AdParams, userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData, ctrInfo: Statistics): JSONObject {
        val adParamsBody = createAdParamsJson(adParams)
        val adopPropsBody = createAdopPropsJson(adOpportunity, eventData, ctrInfo)
        // mergeJson gives later arguments priority, so any ad parameter whose key matches an
        // opportunity property replaces that property.
        return createEventJsonBody("Ad Opportunity", userData, deviceData, appData, eventData, mergeJson(adopPropsBody, adParamsBody))
    }

    override fun reportAdRequest(requestResult: Boolean, adOpportunity: AdOpportunity, userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData, ctrInfo: Statistics) {
        // Request events reuse the common opportunity fields but lack the click field that
        // createAdopPropsJson adds.
        val adopBody = createAdsCommonProperties(adOpportunity, eventData, ctrInfo)
        val adRequestBody = createAdRequestProperties(requestResult)
        // adopBody is merged last, so if it ever held "RTA Provider Response Action", its value
        // would replace the request result.
        val body = createEventJsonBody("Ad Request", userData, deviceData, appData, eventData, mergeJson(adRequestBody, adopBody))
        reportEventRaw(body)
    }

    private fun createAdRequestProperties(requestResult: Boolean): JSONObject {
        val result = JSONObject()
        // true becomes "ad ready" and false becomes "no fill".
        val action = if (requestResult)"ad ready" else "no fill"
        result.put("RTA Provider Response Action", action)
        return result
    }

    override fun reportAppOpen(userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData) {
        val appOpenBody = createAppOpenBodyJson()
        val body = createEventJsonBody("App Open", userData, deviceData, appData, eventData, appOpenBody)
        reportEventRaw(body)
    }

    private fun createAppOpenBodyJson(): JSONObject {
        val result = JSONObject()
        // The flag defaults to true when the key is absent. The very first call therefore reports
        // "install" and stores false, and every later call, in this or later launches, reports
        // "start".
        if (getFirstAppStart()) {
            // apply writes asynchronously, but the in-memory preferences already return false for
            // the next read in this process.
            sp.edit().putBoolean(FIRST_APP_START_KEY, false).apply()
            result.put("AppStartType", "install")
        } else {
            result.put("AppStartType", "start")
        }
        return result
    }

    private fun getFirstAppStart(): Boolean {
        return sp.getBoolean(FIRST_APP_START_KEY, true)
    }

    /**
     * The top-level shape is bundleId, apiToken, eventName and properties. body is merged after
     * the common fields, so event-specific keys override common ones with the same name.
     */
    private fun createEventJsonBody(eventName: String, userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData, body: JSONObject): JSONObject {
        val jsonBody = JSONObject()
        val commonBody = createCommonProperties(userData, deviceData, appData, eventData)
        jsonBody.put("bundleId", appData.bundleId)
        jsonBody.put("apiToken",
            eventData.rtaApiToken
        )
        jsonBody.put("eventName", eventName)
        jsonBody.put("properties", mergeJson(commonBody, body))
        return jsonBody
    }

    private fun reportEventRaw(body: JSONObject) {
        // Starts a new thread for each event. Nothing queues or retries, and any failure,
        // including a malformed reportingUrl, is only printed and the event is dropped.
        thread(start = true) {
            var httpConn: HttpURLConnection? = null
            try {
                httpConn = openConnection(URL(reportingUrl))
                writeBodyToConnection(httpConn, body)
                // Reading responseCode sends the request and waits for the reply, bounded by the
                // 10-second timeouts set in openConnection.
                val code = httpConn.responseCode
                val message = httpConn.responseMessage
                Log.d(TAG, "reported adop, result code: $code; $message")
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                httpConn?.disconnect()
            }
        }
    }

    private fun writeBodyToConnection(httpConn: HttpURLConnection, postBody: JSONObject) {
        // Headers must be set before outputStream is first opened. Opening it connects, and
        // HttpURLConnection then rejects new request properties.
        httpConn.setRequestProperty("Content-Type", "application/json")
        val authString = getAuthString()
        httpConn.setRequestProperty("Authorization", authString)
        // use closes the stream after writing, even if write throws.
        httpConn.outputStream.use { os ->
            val input = postBody.toString().toByteArray(Charsets.UTF_8)
            os.write(input, 0, input.size)
        }
    }

    private fun getAuthString(): String {
        // Returns the same constant header value on every call, independent of
        // eventData.rtaApiToken.
        return "Bearer <REPORTING_API_TOKEN>"
    }

    /**
     * Builds the opportunity fields shared by request and opportunity events. adAction.value
     * records the action, and putCpmInfo picks the eCPM from that same action.
     */
    private fun createAdsCommonProperties(adOpportunity: AdOpportunity, eventData: EventData, ctrInfo: Statistics): JSONObject {
        val adopBody = JSONObject()
        val adAction = adOpportunity.adAction
        adopBody.put(AD_PLACEMENT_KEY,
            adOpportunity.placement
        )
        adopBody.put(AD_PROVIDER_KEY, adOpportunity.provider)
        adopBody.put("RTA App Placement Name",
            eventData.rtaAppPlacement
        )
        adopBody.put("RTA Provider Placement Name",
            adOpportunity.name
        )
        adopBody.put("RTA Provider Version", adOpportunity.internalLibVersion)
        adopBody.put("RTA Adsbase Version",
            adOpportunity.adsbaseVersion
        )
        adopBody.put("RTA Provider Daily User Cap", adOpportunity.cap)
        adopBody.put("RTA Provider Player URL", getPlayerUrl(adOpportunity))
        adopBody.put("RTA Provider Placement Nofill Waiting Time",
            adOpportunity.passbackWaitingTime
        )
        adopBody.put("RTA Provider Error Reason",
            adOpportunity.reason
        )
        adopBody.put("RTA App Placement Action", adAction.value)
        adopBody.put("RTA Stats Impression Count Today", adOpportunity.adsShownCount)
        adopBody.put("RTA Stats CTR Today",
            calcClickRate(ctrInfo)
        )
        putCpmInfo(adopBody, adOpportunity)
        return adopBody
    }

    private fun createAdopPropsJson(adOpportunity: AdOpportunity, eventData: EventData, ctrInfo: Statistics): JSONObject {
        val adopBody = createAdsCommonProperties(adOpportunity,
            eventData, ctrInfo)
        // didClick is an Int with three outcomes: 0 maps to "false", 1 to "true", and any other
        // value, such as -1, to "unknown".
        val adClicked = when(adOpportunity.didClick) {
            0 -> "false"
            1 -> "true"
            else -> "unknown"
        }
        adopBody.put("RTA App Placement Ad Clicked", adClicked)
        return adopBody
    }

    private fun createCommonProperties(userData: UserData, deviceData: DeviceData, appData: AppData, eventData: EventData): JSONObject {
        val deviceDataJson = createDeviceDataBody(deviceData)
        val appDataJson = createAppDataBody(appData)
        val userDataJson = createUserDataBody(userData)
        val eventDataJson = createEventDataJson(eventData)
        return mergeJson(deviceDataJson, appDataJson, userDataJson, eventDataJson)
    }

    /**
     * Copies keys in argument order into a new object, leaving the inputs unmodified. On duplicate
     * keys the later argument wins, e.g. merging {a:1} then {a:2} yields {a:2}.
     */
    private fun mergeJson(vararg jsonParams: JSONObject): JSONObject {
        val result = JSONObject()
        for (nextJson in jsonParams) {
            val iterator = nextJson.keys()
            while(iterator.hasNext()) {
                val nextKey = iterator.next()
                result.put(nextKey, nextJson.get(nextKey))
            }
        }
        return result
    }

    private fun createEventDataJson(eventData: EventData): JSONObject {
        val result = JSONObject()
        result.put("RTA Event Time",
            eventData.rtaEventIsoTime
        )
        result.put("RTA Event ID",
            eventData.rtaEventId
        )
        result.put("RTA Event Origin", eventData.rtaEventOrigin)
        result.put("RTA Config Version",
            eventData.rtaConfigVersion
        )
        result.put("RTA Library Version", eventData.rtaLibraryVersion)
        // The API token appears here inside properties and also at the top level in
        // createEventJsonBody.
        result.put("RTA API Token", eventData.rtaApiToken)
        return result
    }

    private fun createUserDataBody(userData: UserData): JSONObject {
        val result = JSONObject()
        result.put("Custom User ID", userData.userId)
        // Only whether a consent string exists is sent, as true or false, never the string itself.
        result.put("RTA Consent IAB",
            userData.consentString != null
        )
        return result
    }

    private fun createAppDataBody(appData: AppData): JSONObject {
        val result = JSONObject()
        result.put("App Version", appData.version)
        // The build number is converted to its string form before being put.
        result.put("App Build Number",
            appData.buildNumber.toString()
        )
        result.put("App Bundle ID", appData.bundleId)
        result.put("App Name", appData.appName)
        return result
    }

    private fun createDeviceDataBody(deviceData: DeviceData): JSONObject {
        val result = JSONObject()
        result.put("Device Brand", deviceData.brand)
        result.put("Device Model", deviceData.model)
        result.put("Device Manufacturer", deviceData.manufacturer)
        result.put("Device Operating System", deviceData.operatingSystem)
        result.put("Device Operating System Version",
            deviceData.osVersionName
        )
        result.put("Device Operating System Version Code",
            deviceData.osVersionCode
        )
        result.put("Device Screen DPI", deviceData.screenDpi)
        result.put("Device Screen Height", deviceData.screenHeight)
        result.put("Device Screen Width", deviceData.screenWidth)
        result.put("Device Google Play Services",
            deviceData.googlePlayServicesInstalled
        )
        result.put("Device Advertising ID", deviceData.adId)
        result.put("Device Limit Ad Tracking",
            deviceData.adTrackingLimited
        )
        result.put("Device Carrier", deviceData.carrier)
        result.put("Device Connection Type",
            deviceData.connectionType
        )
        return result
    }

    private fun createAdParamsJson(adParams: AdParams): JSONObject {
        val result = JSONObject()
        // Each entry of adParams.params becomes one property under the same key, with no renaming
        // or prefix.
        for ((key, value) in adParams.params) {
            result.put(key, value)
        }
        return result
    }

    private fun putCpmInfo(dest: JSONObject, adOpportunity: AdOpportunity) {
        when (adOpportunity.adAction) {
            // Error, cancelled and general passback outcomes report eCPM as 0, whatever
            // adOpportunity.eCPM holds. Every other action, RESTART included, reports the stored
            // value.
            AdAction.ERROR, AdAction.CANCELLED, AdAction.GENERAL_PASSBACK -> {
                dest.put("RTA Provider eCPM",
                    0
                )
            }
            else -> {
                dest.put("RTA Provider eCPM",
                    adOpportunity.eCPM
                )
            }
        }
    }

    private fun getPlayerUrl(adOpportunity: AdOpportunity): String? {
        // A null, empty or whitespace-only URL is reported as "default".
        return if (adOpportunity.playerUrl.isNullOrBlank())
            "default"
        else
            adOpportunity.playerUrl
    }

    private fun calcClickRate(ctrInfo: Statistics): Float {
        // Percentage of impressions clicked: 3 clicks over 12 shows gives 3 / 12 * 100 = 25.0.
        // With no shows it returns -1 instead of dividing by zero.
        return if (ctrInfo.shownCount != 0) ctrInfo.clickedCount.toFloat() / ctrInfo.shownCount * 100 else -1f
    }

    private fun encode(s: String): String {
        return URLEncoder.encode(s, "UTF-8")
    }

    @Throws(IOException::class)
    private fun openConnection(url: URL): HttpURLConnection {
        // The cast expects an http or https URL. Any other scheme throws ClassCastException, which
        // reportEventRaw catches.
        val httpConn = url.openConnection() as HttpURLConnection
        httpConn.requestMethod = "POST"
        httpConn.connectTimeout = 10000
        httpConn.readTimeout = 10000
        httpConn.instanceFollowRedirects = true
        // doOutput must be true for writeBodyToConnection to obtain outputStream and send the POST
        // body.
        httpConn.doOutput = true
        return httpConn
    }
}
