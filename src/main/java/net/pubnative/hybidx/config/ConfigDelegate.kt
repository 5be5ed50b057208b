/*
 * Downloads a JSON config over HTTP, keeps the provider API keys it lists, and turns the array for
 * one placement into a filtered list of HyBidXObjectDto. getRtaDtoList wraps the blocking load in
 * a Single. The load clears the shared config log, builds the URL from the template, reads the
 * body and refreshes apiKeysContainer. It then parses each placement entry through a chain of
 * checks that drop banned, OS-blacklisted, disabled or wrong-audience objects. Skipped entries and
 * failures are appended to a companion StringBuilder exposed as configLog. The key lookups read
 * whatever the last load that reached key parsing stored.
 */
package net.pubnative.hybidx.config

import android.os.Build
import android.util.Log

import io.reactivex.Single

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.reporting.RtaObjectCompareData

import org.json.JSONArray
import org.json.JSONObject

/**
 * config loader class
 */
class ConfigDelegate(
        val debugMode : Boolean,
        val configUrlTemplate : String,
        val userData : UserData,
        var getBannedProviderPlacements: () -> (List<RtaObjectCompareData>)
) : IConfigDelegate {

    private val TAG = "ConfigDelegate"
    /**
     * Maps a provider string to its key; it is written on whatever thread runs the Single and read
     * by the key lookups, with no synchronization here.
     */
    private val apiKeysContainer = HashMap<String, String>()

    /**
     * get a list of RTA objects to be executed.
     *
     * @return list of placements
     */
    override fun getRtaDtoList(apiToken: String, placement: String, packageName : String): Single<List<HyBidXObjectDto>> =
        Single.just(Any())// just + map rather than fromCallable, so a failure after disposal doesn't crash the app
            .map { getRtaDtoListSync(apiToken, placement, packageName) }

    /**
     * get a list of RTA objects to be executed.
     *
     * @return list of placements
     */
    private fun getRtaDtoListSync(apiToken: String, placement: String, packageName : String): List<HyBidXObjectDto> {
        val resultStringBuilder = StringBuilder()
        // Clearing first makes configLog describe only this load, but the buffer lives in the
        // companion and is shared by every instance.
        clearConfigLog()
        var httpConn: HttpURLConnection? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        try {
            val url = getConfigUrl(packageName, apiToken)
            httpConn = url.openConnection() as HttpURLConnection
            httpConn.requestMethod = "GET"
            httpConn.connectTimeout = 10000
            httpConn.readTimeout = 10000
            httpConn.instanceFollowRedirects = true
            httpConn.doOutput = false
            // A non-2xx code throws before the body is read, so the catch logs and rethrows it and
            // the previously stored api keys stay as they were.
            assertRequestSuccessful(httpConn.responseCode)

            isr = InputStreamReader(httpConn.inputStream)
            br = BufferedReader(isr)
            // Lines are joined without their line breaks, which JSONObject parsing does not need.
            var line: String? = br.readLine()
            while (line != null) {
                resultStringBuilder.append(line)
                line = br.readLine()
            }
            val jsonResult = JSONObject(resultStringBuilder.toString())
            initApiKeys(jsonResult)
            // A missing or non-array placement key throws JSONException here, which fails the
            // whole Single, unlike a bad single entry, which is only skipped.
            val jsonRtaObjectsArray = jsonResult.getJSONArray(placement)
            return convertJsonToRtaDTO(jsonRtaObjectsArray)
        } catch (t: Throwable) {
            logConfigInfo(t)
            t.printStackTrace()
            throw t
        } finally {
            br?.close()
            isr?.close()
            httpConn?.disconnect()
        }

    }

    private fun getConfigUrl(bundleId: String, apiToken: String) : URL
    {
        // The escaped dollar keeps the placeholders literal, so for example a template
        // "x/${BUNDLE_ID}" with bundle "com.a" becomes "x/com.a"; placeholders that are absent
        // leave the template unchanged.
        val urlStr = configUrlTemplate
                .replace("\${CONFIG_VERSION}", "v1")
                .replace("\${BUNDLE_ID}", bundleId)
                .replace("\${API_TOKEN}", apiToken)
        return URL(urlStr)
    }

    /**
     * function is used for asserting response code
     *
     * @param responseCode
     * @throws IllegalStateException if the code doesn't indicate success
     */
    private fun assertRequestSuccessful(responseCode: Int) {
        // Integer division keeps only the class of the code: 204 / 100 = 2 passes, while 304 / 100
        // = 3 throws.
        val isSuccessful = responseCode / 100 == 2
        if (!isSuccessful) {
            throw IllegalStateException("get config failed with code: $responseCode")
        }
    }

    private fun initApiKeys(jsonResult : JSONObject)
    {
        // Clearing first means a config without "api_keys" leaves no keys from an earlier load.
        apiKeysContainer.clear()
        if(jsonResult.has("api_keys")) {
            val keysArray = jsonResult.getJSONArray("api_keys")
            parseApiKeys(keysArray)
        }
    }

    private fun parseApiKeys(keysArray : JSONArray)
    {
        val objectsCount = keysArray.length()
        for (objectIndex in 0 until objectsCount) {
            val jsonObject = keysArray.getJSONObject(objectIndex)
            // Each entry is handled on its own; a later entry for the same provider overwrites the
            // earlier key.
            parseAndAppendApiKey(jsonObject)
        }
    }

    private fun parseAndAppendApiKey(jsonObject: JSONObject)
    {
        // A missing "provider" or "key" field, or an unsupported provider, only logs and skips
        // this entry.
        try{
            val provider = jsonObject.getString("provider")
            val key = jsonObject.getString("key")
            assertProviderSupported(provider)
            apiKeysContainer.put(provider, key)
        }catch (t : Throwable) {
            logConfigInfo(t)
        }
    }

    private fun assertProviderSupported(provider : String)
    {
        // The provider must exactly equal the stringVal of some Provider constant, case included.
        val isSupported = Provider.values().map { it.stringVal }.contains(provider)
        if(!isSupported)
            throw IllegalStateException("Defined api key for provider '$provider', but it is not supported")
    }

    private fun convertJsonToRtaDTO(jsonResult: JSONArray): List<HyBidXObjectDto> {
        // A failure in one element never reaches this catch because parseObjects catches it;
        // anything else that escapes is logged to logcat only and gives an empty list instead of
        // an error.
        return try {
            parseObjects(jsonResult)
        } catch (ex: Exception) {
            configurationErrorEvent(ex)
            emptyList()
        }
    }

    private fun parseObjects(jsonResult : JSONArray) : ArrayList<HyBidXObjectDto> {
        val parsedObjects = ArrayList<HyBidXObjectDto>()
        val objectsCount = jsonResult.length()
        for (i in 0 until objectsCount) {
            try {
                val jsonObj = jsonResult.getJSONObject(i)
                val nextObj = parseObject(jsonObj)
                parsedObjects.add(nextObj)
            }catch (t : Throwable) {
                // The message is prefixed with the element index, for example "3) object 'x' is
                // banned", and the element is left out of the result.
                logConfigInfo(Throwable("$i) ${t.message ?: t.localizedMessage}"))
            }
        }
        return parsedObjects
    }

    private fun parseObject(jsonObj : JSONObject) : HyBidXObjectDto {
        // The checks run in this order and the first one that fails supplies the logged reason;
        // only objects passing all four are logged and returned.
        val nextObj = HyBidXObjectDto.fromJson(jsonObj)
        assertObjectIsNotBanned(nextObj)
        assertObjectIsSupported(nextObj)
        assertObjectEnabled(nextObj)
        assertObjectAudience(nextObj)
        logObjectReceived(nextObj)
        return nextObj
    }

    private fun logObjectReceived(nextObj : HyBidXObjectDto)
    {
        Log.d(TAG, "received rta  ${nextObj.name} / ${nextObj.provider} / plc :  ${nextObj.placement} / ecpm :  ${nextObj.eCPM} / " +
                "enabled : ${nextObj.enabled} / waiting time ${nextObj.passbackWaitingTime} / os blacklist : ${nextObj.osBlacklist} / " +
                "audience : ${nextObj.audience}")
    }

    private fun assertObjectEnabled(nextObj : HyBidXObjectDto)
    {

        if (!nextObj.enabled) {
            throw IllegalStateException("object '${nextObj.name}' is not enabled")
        }
    }

    private fun assertObjectAudience(nextObj : HyBidXObjectDto)
    {
        // An empty audience accepts every user; otherwise it must contain the text of
        // userData.audience.
        val audienceCompatible = nextObj.audience.contains(userData.audience.toString())
        Log.i(TAG, "${nextObj.name} rta audience ${nextObj.audience} / my audience ${userData.audience} / $audienceCompatible ")
        if (nextObj.audience.isNotEmpty()) {
            if (!audienceCompatible) {
                // if audience not the same, throw exception
                throw IllegalStateException("object '${nextObj.name}' is not part of this audience")
            }
        }
    }

    private fun assertObjectIsSupported(nextObj : HyBidXObjectDto)
    {
        if (!isObjectSupported(nextObj)) {
            throw IllegalStateException("object '${nextObj.name}' is not supported")
        }
    }

    private fun assertObjectIsNotBanned(nextObj : HyBidXObjectDto)
    {
        if(isObjectBanned(nextObj))
            throw IllegalArgumentException("object '${nextObj.name}' is banned")
    }

    private fun isObjectBanned(nextObj : HyBidXObjectDto) : Boolean {
        // The callback is invoked again for each parsed object, and a ban needs both placement and
        // provider to match.
        val bannedObjects = getBannedProviderPlacements()
        return bannedObjects.any { it.placement == nextObj.placement && it.provider == nextObj.provider }
    }

    private fun configurationErrorEvent(ex: Throwable) {
        val errorMsg = ex.message ?: ex.localizedMessage ?: "UNKNOWN RTA PARSING ERROR"
        Log.e(TAG, errorMsg)
    }

    private fun isObjectSupported(placementObject: HyBidXObjectDto): Boolean {
        // osBlacklist holds API levels; for example, a blacklist holding 23 drops the object on an
        // API 23 device.
        return !placementObject.osBlacklist.contains(Build.VERSION.SDK_INT)
    }

    /**
     * @return number of ads that will be preloaded per config,
     * fewer for old devices and more for modern ones
     */
    override fun getDefaultPreloadCount() : Int
    {
        val maxAdsAllowedPerPlacement = when {
            debugMode -> {
                // debug build, so return as much ads as we want
                9999
            }
            // N is API 24, so API 23 gives 5 and API 24 or higher gives 10; debugMode overrides
            // both.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> {
                // old device, so return really low count
                5
            }
            else -> {
                // modern device, so return more but still pretty low count
                10
            }
        }
        return maxAdsAllowedPerPlacement
    }

    override fun isThereKeyForProvider(provider : Provider) : Boolean
    {
        return apiKeysContainer.containsKey(provider.stringVal)
    }

    override fun getApiKeyForProvider(provider : Provider) : String
    {
        // When no key is stored it warns and returns an empty string, so isThereKeyForProvider is
        // the way to tell "absent" from a real value.
        val key = apiKeysContainer[provider.stringVal]
        if(key != null) {
            return key
        }
        else {
            Log.w(TAG, "key for provider ${provider.stringVal} doesn't exist")
                return ""
        }
    }

    companion object {

        /**
         * Lives in the companion, so every ConfigDelegate appends to the same buffer until a load
         * clears it; each entry ends with a blank line.
         */
        private val configInfo = StringBuilder()
        fun logConfigInfo(info: String) { configInfo.append("$info\n\n") }
        /**
         * Uses message, falling back to localizedMessage; if both are null, the text "null" is
         * appended.
         */
        fun logConfigInfo(t: Throwable) { configInfo.append("${t.message ?: t.localizedMessage}\n\n") }
        val configLog: String get() = configInfo.toString()
        private fun clearConfigLog() = configInfo.clear()

    }

}
