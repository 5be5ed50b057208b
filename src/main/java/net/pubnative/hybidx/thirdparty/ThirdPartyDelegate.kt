/*
 * Starts third-party ad SDKs at runtime through reflection, so each SDK is reached only if its
 * class is present in the app. init starts the two SDKs that need only an Application.
 * initWithApiKeys asks the IConfigDelegate, provider by provider, whether a key exists and passes
 * it to the matching starter. Each starter finds a class by name, fetches a static method by its
 * exact parameter types and invokes it with a null receiver, logging the caught reflection
 * failures under the HyBidX tag.
 */
package net.pubnative.hybidx.thirdparty

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import net.pubnative.hybidx.config.IConfigDelegate
import net.pubnative.hybidx.config.Provider

class ThirdPartyDelegate : IThirdPartyDelegate {
    /**
     * Needs no keys: initFan runs before initFeedad, and a missing class in the first is caught
     * and logged, so the second still runs.
     */
    override fun init(app: Application) {
        initFan(app)
        initFeedad(app)
    }

    /**
     * Providers are checked one by one in the order INNERACTIVE, FAIRBID, FEEDAD, ADMOB,
     * IRONSOURCE, PUBNATIVE. One without a key is skipped, and a starter that hits a caught
     * reflection failure logs it and lets the later ones run.
     */
    override fun initWithApiKeys(activity: Activity, apiKeysProvider: IConfigDelegate) {
        if (apiKeysProvider.isThereKeyForProvider(Provider.INNERACTIVE)) {
            initInneractive(activity.application,
                apiKeysProvider.getApiKeyForProvider(Provider.INNERACTIVE))
        }
        if (apiKeysProvider.isThereKeyForProvider(Provider.FAIRBID)) {
            initFairbid(apiKeysProvider.getApiKeyForProvider(Provider.FAIRBID), activity)
        }
        // For FEEDAD the key is only stored, in "config_sp" under "feedad"; no SDK call is made
        // for it in this method.
        if (apiKeysProvider.isThereKeyForProvider(Provider.FEEDAD)) {
            val sp = getThirdPartySharedPreferences(activity.applicationContext)
            val apiKey = apiKeysProvider.getApiKeyForProvider(Provider.FEEDAD)
            saveFeedadApiKey(sp, apiKey)
        }
        if (apiKeysProvider.isThereKeyForProvider(Provider.ADMOB)) {
            initAdmob(activity.application, apiKeysProvider.getApiKeyForProvider(Provider.ADMOB))
        }
        if (apiKeysProvider.isThereKeyForProvider(Provider.IRONSOURCE)) {
            initIronsource(activity, apiKeysProvider.getApiKeyForProvider(Provider.IRONSOURCE))
        }
        if (apiKeysProvider.isThereKeyForProvider(Provider.PUBNATIVE)) {
            initPubNative(activity, apiKeysProvider.getApiKeyForProvider(Provider.PUBNATIVE))
        }
    }

    /**
     * Calls the static HyBid.initialize(String, Application). getMethod needs the exact parameter
     * classes, so a different signature surfaces as a logged NoSuchMethodException.
     */
    private fun initPubNative(activity: Activity, apiKeyForProvider: String) {
        try {
            val hyBidClass = "net.pubnative.lite.sdk.HyBid"
            val hyBid = Class.forName(hyBidClass)
            val initMethod = hyBid.getMethod("initialize", String::class.java, Application::class.java)
            // A null receiver is accepted only for a static method. An exception thrown inside
            // initialize arrives wrapped in InvocationTargetException, which the catch blocks
            // below do not list, so it reaches the caller.
            initMethod.invoke(null, apiKeyForProvider, activity.application)
            Log.d("HyBidX", "pubnative initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "pubnative init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "pubnative init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "pubnative init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "pubnative init exception", exc)
            exc.printStackTrace()
        }
    }

    /**
     * Calls the static IronSource.init(Activity, String), so it receives the Activity itself
     * rather than its Application.
     */
    private fun initIronsource(activity: Activity, apiKeyForProvider: String) {
        try {
            val irsClass = "com.ironsource.mediationsdk.IronSource"
            val ironsource = Class.forName(irsClass)
            val initMethod = ironsource.getMethod("init", Activity::class.java, String::class.java)
            initMethod.invoke(null, activity, apiKeyForProvider)
            Log.d("HyBidX", "ironsource initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "ironsource init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "ironsource init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "ironsource init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "ironsource init exception", exc)
            exc.printStackTrace()
        }
    }

    private fun initFairbid(apiKeyForProvider: String, activity: Activity) {
        try {
            val fairbidClass = "com.fyber.FairBid"
            val fairbid = Class.forName(fairbidClass)
            val initMethod = fairbid.getMethod("start", String::class.java, Activity::class.java)
            initMethod.invoke(null, apiKeyForProvider, activity)
            Log.d("HyBidX", "fairbid initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "fairbid init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "fairbid init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "fairbid init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "fairbid init exception", exc)
            exc.printStackTrace()
        } catch (exc: Exception) {
            Log.e("HyBidX", "fairbid init exception", exc)
            exc.printStackTrace()
        }
    }

    /**
     * Calls the static AudienceNetworkAds.initialize(Context) with the Application as the context;
     * no key is involved.
     */
    private fun initFan(app: Application) {
        try {
            val fbClass = "com.facebook.ads.AudienceNetworkAds"
            val fan = Class.forName(fbClass)
            val initMethod = fan.getMethod("initialize", Context::class.java)
            initMethod.invoke(null, app)
            Log.d("HyBidX", "fan initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "fan init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "fan init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "fan init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "fan init exception", exc)
            exc.printStackTrace()
        }
    }

    /**
     * Uses the key held in feedadSDKKey. The isNullOrBlank guard skips the whole reflective call
     * when that value is blank, and nothing is logged in that case.
     */
    private fun initFeedad(app: Application) {
        val feedadSDKKey = "YOUR_FEEDAD_SDK_KEY"

        if (!feedadSDKKey.isNullOrBlank()) {

            try {
                val feedAdClass = "com.feedad.android.FeedAd"
                val feedAd = Class.forName(feedAdClass)
                // The two trailing parameters are looked up as primitive boolean through
                // javaPrimitiveType. Boolean::class.java names java.lang.Boolean, which getMethod
                // would not match against primitive parameters.
                val initMethod =
                    feedAd.getMethod(
                        "init",
                        Context::class.java,
                        String::class.java,
                        Boolean::class.javaPrimitiveType,
                        Boolean::class.javaPrimitiveType
                    )
                // Kotlin boxes the two true arguments, and invoke unboxes them to fit the
                // primitive parameters.
                initMethod.invoke(null, app.applicationContext, feedadSDKKey, true, true)
                Log.d("HyBidX", "feedad initialized")
            } catch (exc: ClassNotFoundException) {
                Log.e("HyBidX", "feedad init exception", exc)
                exc.printStackTrace()
            } catch (exc: InstantiationException) {
                Log.e("HyBidX", "feedad init exception", exc)
                exc.printStackTrace()
            } catch (exc: IllegalAccessException) {
                Log.e("HyBidX", "feedad init exception", exc)
                exc.printStackTrace()
            } catch (exc: NoSuchMethodException) {
                Log.e("HyBidX", "feedad init exception", exc)
                exc.printStackTrace()
            }
        }
    }

    /**
     * commit writes before returning and its Boolean result is not checked; the value replaces any
     * key stored earlier under "feedad".
     */
    private fun saveFeedadApiKey(sp: SharedPreferences, apiKey: String) {
        sp.edit().putString("feedad", apiKey).commit()
    }

    /**
     * getString is nullable from Kotlin, so the elvis operator returns the empty string when
     * nothing is stored under "feedad".
     */
    private fun getFeedadApiKey(sp: SharedPreferences): String {
        val key = sp.getString("feedad", "")
        return key ?: ""
    }

    /**
     * MODE_PRIVATE limits the file to this app; saveFeedadApiKey and getFeedadApiKey expect
     * preferences obtained here.
     */
    private fun getThirdPartySharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("config_sp", Context.MODE_PRIVATE)
    }

    /**
     * Calls the static MobileAds.initialize(Context, String) with the key, once the key has been
     * copied into the application metadata.
     */
    private fun initAdmob(ctx: Context, apiKeyForProvider: String) {
        // Runs first and outside the try, so the SDK call is still attempted when the package
        // lookup fails.
        addAdmobMetadata(ctx, apiKeyForProvider)
        try {
            val admobClass = "com.google.android.gms.ads.MobileAds"
            val admob = Class.forName(admobClass)
            val initMethod = admob.getMethod("initialize", Context::class.java, String::class.java)
            initMethod.invoke(null, ctx, apiKeyForProvider)
            Log.d("HyBidX", "admob initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "admob init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "admob init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "admob init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "admob init exception", exc)
            exc.printStackTrace()
        }
    }

    /**
     * Puts the key under the com.google.android.gms.ads.APPLICATION_ID meta-data name, keeping any
     * entries the manifest already declares, and installs the bundle on ctx.applicationInfo.
     */
    private fun addAdmobMetadata(ctx: Context, apiKeyForProvider: String) {
        try {
            // GET_META_DATA is needed for metaData to be filled in; it is null when the manifest
            // declares none. An unknown package name is only printed.
            val ai = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            // A new Bundle gives putString somewhere to write when the manifest has no metadata.
            val bundle = ai.metaData ?: Bundle()
            bundle.putString("com.google.android.gms.ads.APPLICATION_ID", apiKeyForProvider)
            // ai is a copy, so the metadata is set on the app's own ApplicationInfo.
            ctx.applicationInfo.metaData = bundle
        } catch (exc: PackageManager.NameNotFoundException) {
            exc.printStackTrace()
        }
    }

    /**
     * Calls the static InneractiveAdManager.initialize(Context, String); ctx is the Application
     * taken from the Activity in initWithApiKeys.
     */
    private fun initInneractive(ctx: Context, apiKeyForProvider: String) {
        try {
            val inneractiveClass = "com.fyber.inneractive.sdk.external.InneractiveAdManager"
            val inneractive = Class.forName(inneractiveClass)
            val initMethod = inneractive.getMethod("initialize", Context::class.java, String::class.java)
            initMethod.invoke(null, ctx, apiKeyForProvider)
            Log.d("HyBidX", "inneractive initialized")
        } catch (exc: ClassNotFoundException) {
            Log.e("HyBidX", "inneractive init exception", exc)
            exc.printStackTrace()
        } catch (exc: InstantiationException) {
            Log.e("HyBidX", "inneractive init exception", exc)
            exc.printStackTrace()
        } catch (exc: IllegalAccessException) {
            Log.e("HyBidX", "inneractive init exception", exc)
            exc.printStackTrace()
        } catch (exc: NoSuchMethodException) {
            Log.e("HyBidX", "inneractive init exception", exc)
            exc.printStackTrace()
        }
    }
}
