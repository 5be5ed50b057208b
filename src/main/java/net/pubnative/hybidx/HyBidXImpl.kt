/*
 * Coordinates an ad SDK instance: it loads configuration, builds ad wrappers, preloads and shows
 * ads, and reports each step to a reporting delegate. The secondary constructor creates the
 * delegates, reads device and app data, publishes the instance and starts listening for consent
 * keys. `load` looks up the advertising id on an IO thread, reports an app open, fetches the
 * config list, and then, on the main thread, creates wrappers and preloads them. Every report is
 * built from the one merged `userData` object, the latest `placement` and a fresh event record.
 * `subs` holds the active subscriptions, and `observePreloaded` and `onDestroy` cancel them all.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.AppData
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.cmp.CmpDialog
import net.pubnative.hybidx.config.ConfigDelegate
import net.pubnative.hybidx.config.HyBidXObjectDto
import net.pubnative.hybidx.config.IConfigDelegate
import net.pubnative.hybidx.config.createWrapper
import net.pubnative.hybidx.dataproviders.IAppDataProvider
import net.pubnative.hybidx.dataproviders.IDeviceDataProvider
import net.pubnative.hybidx.dataproviders.IEventDataProvider
import net.pubnative.hybidx.preload.IPreloadDelegate
import net.pubnative.hybidx.preload.PreloadDelegate
import net.pubnative.hybidx.reporting.IReportingDelegate
import net.pubnative.hybidx.reporting.ReportingDelegate
import net.pubnative.hybidx.show.AdParams
import net.pubnative.hybidx.show.IShowDelegate
import net.pubnative.hybidx.show.ShowDelegate
import net.pubnative.hybidx.show.ShowEvent
import net.pubnative.hybidx.show.ShowEventType
import net.pubnative.hybidx.store.SharePreferencesSaveIntStrategy
import net.pubnative.hybidx.store.SharedPreferencesReadIntStrategy
import net.pubnative.hybidx.store.SharedPreferencesResetValuesStrategy
import net.pubnative.hybidx.thirdparty.IThirdPartyDelegate
import net.pubnative.hybidx.thirdparty.ThirdPartyDelegate

/**
 * The primary constructor only stores the token. The delegates, `deviceData` and `appData` are
 * lateinit, so any method that uses them throws `UninitializedPropertyAccessException` unless the
 * secondary constructor ran.
 */
class HyBidXImpl(private var apiToken: String) : HyBidX {
    val TAG = HyBidXImpl::class.java.simpleName
    /**
     * These three keys are read from the app's default shared preferences, both by the change
     * listener and by `onConsentUpdated`.
     */
    val KEY_CCPA_PUBLIC_CONSENT = "IABUSPrivacy_String"
    val KEY_GDPR_PUBLIC_CONSENT = "IABConsent_ConsentString"
    val KEY_GDPR_TCF_2_PUBLIC_CONSENT = "IABTCF_TCString"
    // Both servers can be pointed elsewhere, e.g. at this machine, with a system property
    private var REPORTING_URL = System.getProperty("hybidx.reportingUrl", "https://analytics.example/event")
    // The ${...} placeholders are filled in by the config delegate
    private var CONFIG_URL_TEMPLATE = System.getProperty("hybidx.configUrlTemplate", "https://config.example/rtaKit/config/android/\${CONFIG_VERSION}/\${BUNDLE_ID}/\${API_TOKEN}.json")
    /**
     * Empty until `load` sets it. Every event record for app open, request, open and opportunity
     * reports is generated from its value at the moment of the report.
     */
    private var placement = ""

    /**
     * The setter never replaces the backing object; it copies only the non-null fields of the
     * assigned value. For example, assigning `UserData(age = 30)` with all else null changes only
     * age. A field cannot be cleared this way. Because the object is kept, the reference handed to
     * `ConfigDelegate` sees every later change.
     */
    override var userData: UserData = UserData()
        set(userData) {
            this.userData.userId = userData.userId ?: this.userData.userId
            this.userData.gender = userData.gender ?: this.userData.gender
            this.userData.age = userData.age ?: this.userData.age
            this.userData.locationPublicIp = userData.locationPublicIp ?: this.userData.locationPublicIp
            this.userData.advertisingId = userData.advertisingId ?: this.userData.advertisingId
            this.userData.consentString = userData.consentString ?: this.userData.consentString
            this.userData.audience = userData.audience ?: this.userData.audience
        }
    /**
     * `SharedPreferences` holds registered listeners only weakly, so the listener lives in a field
     * of this instance to stay registered.
     */
    private var mAppPreferences: SharedPreferences? = null

    // Keeps the consent string in sync with the public consent keys in the default preferences
    private val mAppPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        when (key) {
            // All three keys write the same `consentString`, so whichever key changed last wins; a
            // CCPA update replaces a GDPR string.
            KEY_GDPR_PUBLIC_CONSENT -> {
                userData.consentString = sharedPreferences.getString(KEY_GDPR_PUBLIC_CONSENT, null)
            }
            KEY_GDPR_TCF_2_PUBLIC_CONSENT -> {
                userData.consentString = sharedPreferences.getString(KEY_GDPR_TCF_2_PUBLIC_CONSENT, null)
            }
            KEY_CCPA_PUBLIC_CONSENT -> {
                userData.consentString = sharedPreferences.getString(KEY_CCPA_PUBLIC_CONSENT, null)
            }
        }
    }

    /**
     * First set from the device data provider. `getAdInfoDelegate` then replaces it with a copy
     * that carries the ad id and the tracking flag.
     */
    internal lateinit var deviceData: DeviceData
    internal lateinit var appData: AppData
    internal var eventDataProvider: IEventDataProvider = IEventDataProvider.create(apiToken)
    internal lateinit var reportingDelegate: IReportingDelegate
    internal lateinit var preloadDelegate: IPreloadDelegate
    internal lateinit var showDelegate: IShowDelegate
    internal lateinit var configDelegate: IConfigDelegate
    internal lateinit var thirdPartyDelegate: IThirdPartyDelegate

    /**
     * Holds the subscriptions for load, preload observation and show. `clear()` disposes them but
     * leaves the container usable for later `add` calls.
     */
    private val subs: CompositeDisposable = CompositeDisposable()

    /**
     * Copy-on-write lets a callback add or remove callbacks while `forEach` notifies them, because
     * iteration runs over a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<AdCallback>()

    /**
     * All property initializers, including `onAdRequestFunction` and `getAdInfoDelegate`, run in
     * the primary constructor before this body, so `initDelegates` can already pass them on.
     */
    constructor(context: Context, apiToken: String, debugMode: Boolean): this(apiToken) {
        initDelegates(context, debugMode)
        deviceData = IDeviceDataProvider.create().getDeviceData(context)
        appData = IAppDataProvider.create().getAppData(context)
        instance = this
        mAppPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        mAppPreferences?.registerOnSharedPreferenceChangeListener(mAppPrefsListener)
    }

    /**
     * Returns true only when ad info was obtained; otherwise deviceId is set to "" and the
     * tracking flag to null.
     */
    internal var getAdInfoDelegate: (inContext: Context) -> Boolean = { context ->
        val adInfo: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
        var loaded = false
        var id = ""
        if (adInfo != null) {
            // A null id still counts as loaded; it is stored as an empty string.
            id = adInfo.id ?: ""
            loaded = true
        }
        deviceData = deviceData.copy(adId = id, adTrackingLimited = adInfo?.isLimitAdTrackingEnabled)
        loaded
    }

    /**
     * The order matters: `PreloadDelegate` is built before `ShowDelegate`, which takes it.
     * `ShowDelegate` is not assigned yet at that point, so the shown-RTA getter is a lambda that
     * reads `showDelegate` only when called. The banned-providers getter likewise reads the
     * current list on each call. All three int strategies share one private preferences file.
     */
    private fun initDelegates(context: Context, debugMode: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        val saveIntStrategy = SharePreferencesSaveIntStrategy(prefs)
        val readIntStrategy = SharedPreferencesReadIntStrategy(prefs)
        val valuesResetStrategy = SharedPreferencesResetValuesStrategy(prefs)

        val getShownRtasFunction = { showDelegate.shownRtas }
        preloadDelegate = PreloadDelegate(getShownRtasFunction, valuesResetStrategy, onAdRequestFunction)
        showDelegate = ShowDelegate(readIntStrategy, saveIntStrategy, preloadDelegate)
        reportingDelegate = ReportingDelegate(context.applicationContext, REPORTING_URL)
        reportingDelegate.onAppStart()
        thirdPartyDelegate = ThirdPartyDelegate()

        val getBannedProviders = { reportingDelegate.bannedProviders }
        configDelegate = ConfigDelegate(debugMode, CONFIG_URL_TEMPLATE, userData, getBannedProviders)
    }

    override fun identifyUser(userId: String) {
        userData.userId = userId
    }

    /**
     * `observePreloaded` clears `subs` first, so a second `load` disposes the pipeline of an
     * earlier one and any pending show. `AdvertisingIdClient` must not run on the main thread,
     * hence the IO scheduler. An error from the id lookup or the config fetch reaches
     * `onAdFailedToLoad` on every callback.
     */
    override fun load(activity: Activity, placement: String) {
        this.placement = placement
        observePreloaded()

        subs.add(
            loadAdId(activity)
                .subscribeOn(Schedulers.io())
                .doOnSuccess {
                    // Runs after `deviceData` holds the ad id, whether or not the lookup returned
                    // info, so the app-open report carries it.
                    reportAppOpen()
                }
                .flatMap { configDelegate.getRtaDtoList(apiToken, placement, appData.bundleId) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { list ->
                        thirdPartyDelegate.initWithApiKeys(activity, configDelegate)
                        // Wrappers must exist in the preload delegate before `preload` asks it to
                        // fill them.
                        initWrappers(activity, list)
                        preload(activity)
                    },
                    { error ->
                        callbacks.forEach { it.onAdFailedToLoad(error) }
                        error.printStackTrace()
                    }
                )
        )
    }

    private fun reportAppOpen() {
        val eventData = eventDataProvider.generate(placement)
        reportingDelegate.reportAppOpen(
            userData, deviceData, appData,
            eventData
        )
    }

    private fun initWrappers(activity: Activity, objects: List<HyBidXObjectDto>) {
        val preloadCount = configDelegate.getDefaultPreloadCount()
        // DTOs for which `createWrapper` yields null are dropped. After the wrappers are stored,
        // `onCreate` passes them consent and the create callback.
        val wrappers = objects.mapNotNull { it.createWrapper(activity, userData, deviceData, appData, configDelegate) }
        preloadDelegate.initWrappers(wrappers, preloadCount)
        onCreate(activity)
    }

    private fun observePreloaded() {
        // Disposes every subscription in `subs`, not only an earlier preload observer.
        subs.clear()
        subs.add(
            preloadDelegate.observePreloaded(true).subscribe { available ->
                callbacks.forEach { it.onAdAvailable(available) }
            }
        )
    }

    override fun addAdCallback(adCallback: AdCallback) {
        callbacks.add(adCallback)
    }

    override fun removeAdCallback(adCallback: AdCallback) {
        callbacks.remove(adCallback)
    }

    override fun clearAdCallbacks() {
        callbacks.clear()
    }

    /**
     * The `params` go to the reporting calls for open and finish events. A stream error reaches
     * callbacks with a null opportunity.
     */
    override fun showAd(activity: Activity, params: AdParams) {
        subs.add(
            showDelegate.showAd(activity).subscribe(
                { event ->
                    handleShowEvent(event, params)
                },
                { error ->
                    error.printStackTrace()
                    callbacks.forEach { it.onAdError(null, error) }
                }
            )
        )
    }

    internal fun preload(activity: Activity) {
        preloadDelegate.preload(activity)
    }

    /**
     * Read from the show delegate anew on each access.
     */
    override val dailyStatistics: Statistics
        get() = showDelegate.ctrInfo

    override fun onCreate(activity: Activity) {
        // Consent is pushed to wrappers before their own `onCreate` runs.
        onConsentUpdated(activity)
        applyFunctionForEachWrapper { it.onCreate(activity) }
    }

    override fun onStart(activity: Activity) {
        applyFunctionForEachWrapper { it.onStart(activity) }
    }

    override fun onResume(activity: Activity) {
        applyFunctionForEachWrapper { it.onResume(activity) }
    }

    override fun onPause(activity: Activity) {
        applyFunctionForEachWrapper { it.onPause(activity) }
    }

    override fun onStop(activity: Activity) {
        applyFunctionForEachWrapper { it.onStop(activity) }
    }

    override fun onDestroy(activity: Activity) {
        // Cancels a pending load or show. Because this is `clear`, a later `load` can still add
        // subscriptions.
        subs.clear()
        applyFunctionForEachWrapper { it.onDestroy(activity) }
    }

    override fun onConsentUpdated(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        val consentString = preferences
            .getString(KEY_GDPR_TCF_2_PUBLIC_CONSENT, "").toString()
        Log.i(TAG, "onConsentUpdated $consentString")

        // A missing key defaults to 1, so GDPR is assumed to apply. A stored 0 makes
        // `subjectToGdpr` false.
        val gdprApplies = preferences.getInt("IABTCF_gdprApplies", 1)
        userData.subjectToGdpr = gdprApplies == 1

        userData.consentString = consentString
        applyFunctionForEachWrapper { it.onConsentUpdated(activity, userData) }
    }

    private fun applyFunctionForEachWrapper(function: (HyBidXWrapper) -> Unit) {
        // Only wrappers the preload delegate holds now get the call, so lifecycle calls made
        // before `load` finishes skip wrappers created later.
        for (wrapper in preloadDelegate.wrappers) {
            function(wrapper)
        }
    }

    private fun handleShowEvent(event: ShowEvent, adParams: AdParams = AdParams()) {
        val adop = event.adOpportunity
        when (event.eventType) {
            ShowEventType.AD_OPEN -> onAdOpenEvent(adop, adParams)
            // Event types other than open and result are ignored.
            ShowEventType.RESULT -> onAdFinishEvent(event, adParams)
            else -> {}
        }
    }

    /**
     * The close is reported first, then the opportunity, and only then are callbacks told the
     * outcome.
     */
    private fun onAdFinishEvent(event: ShowEvent, adParams: AdParams) {
        reportingDelegate.onAdClosed()
        reportAdOpportunity(event.adOpportunity, adParams)
        notifyAdFinished(event)
    }

    private fun onAdOpenEvent(adop: AdOpportunity, adParams: AdParams) {
        reportAdOpen(adop, adParams)
        callbacks.forEach { it.onAdOpened(adop) }
    }

    private fun notifyAdFinished(event: ShowEvent) {
        val adOp = event.adOpportunity
        // ERROR becomes an error whose message is the opportunity's reason, and GENERAL_PASSBACK
        // becomes a "No ad is preloaded" error. Every other action counts as a finished ad.
        when (adOp.adAction) {
            AdAction.ERROR -> callbacks.forEach { it.onAdError(adOp, Throwable(adOp.reason)) }
            AdAction.CANCELLED -> callbacks.forEach { it.onAdCancelled(adOp) }
            AdAction.GENERAL_PASSBACK -> callbacks.forEach { it.onAdError(adOp, Throwable("No ad is preloaded")) }
            else -> callbacks.forEach { it.onAdFinished(adOp) }
        }
    }

    /**
     * `finishCallback` gets an opportunity on either outcome. On error, the wrapper's opportunity
     * is copied with action ERROR and the exception message as reason. Only the success path is
     * reported, with default `AdParams`.
     */
    internal fun showAdFromSettings(activity: Activity, wrapper: HyBidXWrapper, finishCallback: (AdOpportunity) -> Unit) {
        subs.add(
            showDelegate.showAdFromSettings(activity, wrapper)
                .doOnSuccess {
                    reportAdOpportunity(it, AdParams())
                }
                .subscribe(
                    { adOp -> finishCallback(adOp) },
                    { error ->
                        error.printStackTrace()
                        finishCallback(wrapper.adOpportunity.copy(adAction = AdAction.ERROR, reason = error.message))
                    }
                )
        )
    }

    private fun reportAdOpportunity(adOp: AdOpportunity, adParams: AdParams) {
        // Each report gets freshly generated event data plus the current CTR statistics.
        val eventData = eventDataProvider.generate(placement)
        reportingDelegate.reportAdOp(
            adOp, adParams,
            userData, deviceData, appData,
            eventData, showDelegate.ctrInfo
        )
    }

    private fun reportAdOpen(adop: AdOpportunity, adParams: AdParams) {
        val eventData = eventDataProvider.generate(placement)
        reportingDelegate.onAdOpen(
            adop, adParams,
            userData, deviceData, appData,
            eventData, showDelegate.ctrInfo
        )
    }

    override fun isAdAvailable(): Boolean {
        return preloadDelegate.hasAd()
    }

    private fun loadAdId(context: Context): Single<Boolean> {
        // Wrapping the call in `flatMap` delays it until subscription, so it runs on the IO
        // scheduler chosen in `load`. An exception it throws becomes the stream's error instead of
        // escaping from `load`.
        return Single
            .just(context)
            .flatMap { Single.just(getAdInfoDelegate(it)) }
    }

    /**
     * Passed to `PreloadDelegate`, which calls it for each ad request with the outcome. The
     * placement used is the one current when the request completes.
     */
    val onAdRequestFunction: (adOp: AdOpportunity, success: Boolean) -> Unit = { adOp, success ->
        val eventData = eventDataProvider.generate(placement)
        reportingDelegate.reportAdRequest(
            success, adOp, userData,
            deviceData, appData, eventData,
            showDelegate.ctrInfo
        )
    }

    override fun showCmpDialog(activity: AppCompatActivity, fm: FragmentManager, onConsentUpdated: () -> Unit) {
        // The SDK's consent refresh runs before the caller's callback, so the caller already sees
        // the updated `userData`.
        CmpDialog.show(activity, fm) {
            this.onConsentUpdated(activity)
            onConsentUpdated()
        }
    }

    companion object {
        const val SHOWN_KEY_NAME = "shown"
        const val CLICKED_KEY_NAME = "clicked"
        /**
         * Name of the private preferences file that backs the read, save and reset int strategies.
         */
        private const val PREFS_FILENAME = "net.pubnative.hybidx"

        /**
         * Set by each secondary constructor call, so the most recently built instance wins.
         * Reading it before any construction throws.
         */
        lateinit var instance: HyBidX
    }
}
