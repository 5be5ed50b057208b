/*
 * Turns one provider configuration record into a ready ad wrapper for the provider it names.
 * createWrapper copies the record's fields into an AdOpportunity, then compares its provider
 * string against known provider values in a fixed order. Three providers get their wrapper built
 * directly; every other matched provider goes through a private helper that loads the wrapper
 * class by its fully qualified name and calls a constructor reflectively. The helpers read any
 * provider key from the IConfigDelegate and pass it with the activity, the opportunity and the
 * passback waiting time, in the positional order that provider's constructor expects. A helper
 * that cannot load or create its class returns null, and createWrapper then returns null, just as
 * it does for an unrecognised provider string.
 */
package net.pubnative.hybidx.config

import android.app.Activity
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.AppData
import net.pubnative.adsbase.DeviceData
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.wrappers.FakeShowErrorWrapper
import net.pubnative.hybidx.wrappers.imahtml.HtmlVastWrapper
import net.pubnative.hybidx.wrappers.vastima.VastWrapper

// Wrappers from optional modules are created by reflection; a missing module yields null.
fun HyBidXObjectDto.createWrapper(
    activity: Activity,
    userData: UserData,
    deviceData: DeviceData,
    appData: AppData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    // The opportunity is built once from this record's own properties and shared by whichever
    // wrapper is chosen. All nine arguments are positional, so their order must match the
    // AdOpportunity constructor.
    val adOp = AdOpportunity(
        provider,
        placement,
        name,
        eCPM,
        rCPM,
        impressionsCap,
        isMaximized,
        playerUrl,
        audience
    )

    // Branches are tested top to bottom with plain string equality, and the first equal value
    // wins. The first three branches build their wrappers with ordinary constructors, so a match
    // on them always yields a non-null wrapper.
    if (provider == Provider.HTML_VAST.stringVal) {
        // HtmlVastWrapper is the only directly built wrapper that also receives appData.
        return HtmlVastWrapper(
            activity,
            userData,
            deviceData,
            appData,
            adOp,
            passbackWaitingTime
        )
    } else if (provider == "fake_error") {
        // The literal "fake_error" provider has no Provider constant. It receives only the
        // activity, the opportunity and the waiting time, with no user or device data.
        return FakeShowErrorWrapper(
            activity,
            adOp,
            passbackWaitingTime
        )
    } else if (provider == Provider.VAST.stringVal) {
        // Unlike the HTML variant, VastWrapper takes no AppData.
        return VastWrapper(
            activity,
            userData,
            deviceData,
            adOp,
            passbackWaitingTime
        )
    } else if (provider == Provider.SPOTX.stringVal) {
        // For reflective providers the helper's result is returned only when it is non-null. A
        // null result leaves the if chain and reaches the final return null, so the caller cannot
        // tell a missing module from an unknown provider. createSpotx takes its parameters in a
        // different order from the other helpers, with the data objects before adOp.
        createSpotx(
            activity,
            userData,
            deviceData,
            appData,
            adOp,
            passbackWaitingTime,
            configDelegate
        )?.let {
            // Returning here skips every remaining branch; a null result skips this return
            // instead.
            return it
        }
    } else if (provider == Provider.INNERACTIVE.stringVal) {
        // This branch and most later ones pass the same six values in the order activity, adOp,
        // passbackWaitingTime, userData, deviceData, configDelegate, which matches the shared
        // helper signature.
        createInneractive(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.IRONSOURCE_RV.stringVal) {
        createIronsourceRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.UNITYADS.stringVal) {
        createUnityAds(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.IRONSOURCE.stringVal) {
        createIronsource(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.ADDAPPTR.stringVal) {
        createAddapptr(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.ADDAPPTR_RV.stringVal) {
        createAddapptrRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.ADMOB.stringVal) {
        createAdmob(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.ADMOB_RV.stringVal) {
        createAdmobRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.FEEDAD.stringVal) {
        createFeedadStandalone(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.FEEDAD_INTERSTITIAL.stringVal) {
        createFeedadInterstitial(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.FAN_RV.stringVal) {
        createFanRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.PUBNATIVE.stringVal) {
        createPubnative(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.PUBNATIVE_VAST_TAG.stringVal) {
        // Apart from createSpotx, this is the only reflective helper that is also given appData,
        // so its call carries seven arguments.
        createPubnativeVastTag(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            appData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.PUBNATIVE_REWARDED.stringVal) {
        createPubnativeRewardedAd(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.ADCOLONY.stringVal) {
        createAdColony(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.APPLOVIN.stringVal) {
        createAppLovin(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.APPLOVIN_RV.stringVal) {
        createAppLovinRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.TAPJOY.stringVal) {
        createTapjoy(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.INMOBI.stringVal) {
        createInmobi(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.APPODEAL.stringVal) {
        createAppodeal(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    }else if (provider == Provider.FAIRBID.stringVal) {
        createFairbid(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    } else if (provider == Provider.FAIRBID_RV.stringVal) {
        createFairbidRv(
            activity,
            adOp,
            passbackWaitingTime,
            userData,
            deviceData,
            configDelegate
        )?.let {
            return it
        }
    }

    // Reached when provider matches no branch or when the matched reflective helper produced null.
    return null
}

/**
 * All reflective helpers share this shape: look up an optional key, load the class, invoke its
 * first public constructor and cast the result. Any parameter a wrapper does not use is still
 * accepted, so every helper keeps the same call layout.
 */
private fun createAppodeal(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    // The key lookup also runs inside this try. Only the three caught reflection exceptions are
    // turned into a printed stack trace and a null result.
    return try {
        // The key is read before the class lookup, so the delegate is queried even when the
        // Appodeal module is absent.
        val sdkKey = configDelegate.getApiKeyForProvider(Provider.APPODEAL)
        val clazz =
            Class.forName("net.pubnative.wrappers.appodeal.AppodealWrapper")
        // Class.getConstructors returns the public constructors in no fixed order, so the target
        // class should declare exactly one public constructor whose parameters match this
        // positional list. If it has none, firstOrNull gives null and the helper returns null
        // without an exception. The created object must implement HyBidXWrapper for the cast to
        // succeed.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            deviceData,
            sdkKey,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        // A missing class is the expected case when the optional module is not on the classpath.
        // Printing and returning null lets createWrapper fall through to its own null.
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createInmobi(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The Inmobi wrapper takes the same six-argument layout as Appodeal: activity, userData,
        // deviceData, key, adOp, time.
        val sdkKey = configDelegate.getApiKeyForProvider(Provider.INMOBI)
        val clazz = Class.forName("net.pubnative.wrappers.inmobi.InmobiWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            deviceData,
            sdkKey,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createTapjoy(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The Tapjoy constructor gets no deviceData, and its key sits between userData and adOp.
        val sdkKey = configDelegate.getApiKeyForProvider(Provider.TAPJOY)
        val clazz = Class.forName("net.pubnative.wrappers.tapjoy.TapjoyWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            sdkKey,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAppLovinRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The rewarded-video AppLovin wrapper reads the APPLOVIN key, the same key as
        // createAppLovin. The two helpers differ only in the class they load.
        val appid = configDelegate.getApiKeyForProvider(Provider.APPLOVIN)
        val clazz =
            Class.forName("net.pubnative.wrappers.applovin.ApplovinRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            appid,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAppLovin(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // This uses the same five-argument layout as the rewarded variant: activity, userData, app
        // id, adOp, time.
        val appid = configDelegate.getApiKeyForProvider(Provider.APPLOVIN)
        val clazz =
            Class.forName("net.pubnative.wrappers.applovin.ApplovinWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            appid,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAdColony(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // A null key becomes an IllegalStateException with a message instead of being passed to
        // the constructor.
        val appId = configDelegate.getApiKeyForProvider(Provider.ADCOLONY)
            ?: throw IllegalStateException("No ad colony app id configured")
        val clazz =
            Class.forName("net.pubnative.wrappers.adcolony.AdColonyWrapper")
        // Here the app id is the second argument, ahead of userData, which is the reverse of the
        // Tapjoy and AppLovin layouts.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            appId,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createPubnative(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // All three Pubnative helpers read the same PUBNATIVE token and reject a null token the
        // same way.
        val appToken = configDelegate.getApiKeyForProvider(Provider.PUBNATIVE)
            ?: throw IllegalStateException("No pubnative app token configured")
        val clazz =
            Class.forName("net.pubnative.wrappers.pubnative.PubnativeWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            appToken,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createPubnativeVastTag(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    appData: AppData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        val appToken = configDelegate.getApiKeyForProvider(Provider.PUBNATIVE)
            ?: throw IllegalStateException("No pubnative app token configured")
        val clazz =
            Class.forName("net.pubnative.wrappers.pubnative.PubnativeVastTagWrapper")
        // This is the only Pubnative variant given deviceData and appData. Its constructor must
        // accept seven parameters in this order.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            appToken,
            userData,
            deviceData,
            appData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createPubnativeRewardedAd(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The rewarded Pubnative wrapper shares the plain Pubnative argument layout: activity,
        // token, userData, adOp, time.
        val appToken = configDelegate.getApiKeyForProvider(Provider.PUBNATIVE)
            ?: throw IllegalStateException("No pubnative app token configured")
        val clazz =
            Class.forName("net.pubnative.wrappers.pubnative.PubnativeRewardedAdWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            appToken,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createFanRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // No provider key is read for this wrapper. Only userData is passed beyond the common
        // activity, opportunity and waiting time.
        val clazz = Class.forName("net.pubnative.wrappers.fan.FanRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createFeedadStandalone(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The FEEDAD key is read inline as the last constructor argument, so the delegate is only
        // asked after the class has loaded.
        val clazz =
            Class.forName("net.pubnative.wrappers.feedad.FeedadStandaloneWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime,
            configDelegate.getApiKeyForProvider(Provider.FEEDAD)
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createFeedadInterstitial(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The interstitial variant uses the same FEEDAD key and the same four-argument order as
        // the standalone variant.
        val clazz =
            Class.forName("net.pubnative.wrappers.feedad.FeedadInterstitialWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime,
            configDelegate.getApiKeyForProvider(Provider.FEEDAD)
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAdmobRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The Admob wrappers take only the three common values. The delegate, userData and
        // deviceData are accepted but not passed on.
        val clazz = Class.forName("net.pubnative.wrappers.admob.AdmobRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAdmob(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        val clazz = Class.forName("net.pubnative.wrappers.admob.AdmobWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAddapptrRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // Unlike createAddapptr, the rewarded variant passes no key, so its constructor has three
        // parameters.
        val clazz = Class.forName("net.pubnative.wrappers.addapptr.AddapptrRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createAddapptr(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The class is loaded before the key is read, so a missing module means the delegate is
        // never queried for the ADDAPPTR key.
        val clazz = Class.forName("net.pubnative.wrappers.addapptr.AddapptrWrapper")
        val cmpToken = configDelegate.getApiKeyForProvider(Provider.ADDAPPTR)
        // The key travels as the fourth, trailing argument, after the common three.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime,
            cmpToken
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createIronsource(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The Ironsource wrappers, like Admob and Fairbid, are built from activity, adOp and
        // passbackWaitingTime alone.
        val clazz = Class.forName("net.pubnative.wrappers.ironsource.IronsourceWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createUnityAds(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The key is read as a String here and passed to the constructor as a String.
        val publisherId = configDelegate.getApiKeyForProvider(Provider.UNITYADS)
        // The parsed Long is thrown away; the parse only checks that the key is numeric. For
        // example, "123456" passes, while "12a", "" or "9223372036854775808" (beyond Long range)
        // give null and raise IllegalStateException.
        publisherId.toLongOrNull()
            ?: throw IllegalStateException("unity publisher id cannot be cast to Long")
        val clazz = Class.forName("net.pubnative.wrappers.unityads.UnityAdsWrapper")
        // The publisher id comes second, after the activity and before userData.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            publisherId,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalStateException) {
        ex.printStackTrace()
        null
    }
}

private fun createIronsourceRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The rewarded Ironsource wrapper uses the same three-argument layout as the plain
        // Ironsource wrapper, with no key lookup.
        val clazz = Class.forName("net.pubnative.wrappers.ironsource.IronsourceRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createInneractive(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // Inneractive receives userData but no provider key, so the delegate is never consulted
        // here.
        val clazz =
            Class.forName("net.pubnative.wrappers.inneractive.InneractiveWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

/**
 * The parameter order differs from the other helpers, with the data objects ahead of adOp. The
 * call in createWrapper follows this order, so reordering either side silently changes which value
 * goes where.
 */
private fun createSpotx(
    activity: Activity,
    userData: UserData,
    deviceData: DeviceData,
    appData: AppData,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        val clazz =
            Class.forName("net.pubnative.wrappers.spotx.SpotxWrapper")
        // The SPOTX key is evaluated last, as the seventh constructor argument, after deviceData
        // and appData.
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            userData,
            deviceData,
            appData,
            adOp,
            passbackWaitingTime,
            configDelegate.getApiKeyForProvider(Provider.SPOTX)
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createFairbid(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // Neither Fairbid helper reads a key; each passes only the three common values to its
        // wrapper's constructor.
        val clazz = Class.forName("net.pubnative.wrappers.fairbid.FairbidWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}

private fun createFairbidRv(
    activity: Activity,
    adOp: AdOpportunity,
    passbackWaitingTime: Int,
    userData: UserData,
    deviceData: DeviceData,
    configDelegate: IConfigDelegate
): HyBidXWrapper? {
    return try {
        // The rewarded Fairbid wrapper must expose a public constructor taking (Activity,
        // AdOpportunity, Int) in this order, like the non-rewarded one.
        val clazz = Class.forName("net.pubnative.wrappers.fairbid.FairbidRvWrapper")
        clazz.constructors.firstOrNull()?.newInstance(
            activity,
            adOp,
            passbackWaitingTime
        ) as HyBidXWrapper?
    } catch (ex: ClassNotFoundException) {
        ex.printStackTrace()
        null
    } catch (ex: InstantiationException) {
        ex.printStackTrace()
        null
    } catch (ex: IllegalAccessException) {
        ex.printStackTrace()
        null
    }
}
