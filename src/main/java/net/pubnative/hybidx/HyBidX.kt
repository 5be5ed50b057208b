/*
 * Defines the public ad API: the companion builds a HyBidXImpl and sets up third-party
 * integration, while instances load and show ads per placement, notify registered AdCallback
 * listeners, report daily statistics and show a CMP dialog. Activity lifecycle hooks let hosts
 * forward state changes.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager

import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.show.AdParams
import net.pubnative.hybidx.thirdparty.ThirdPartyDelegate

interface HyBidX {
    fun identifyUser(userId: String)

    var userData: UserData

    /**
     * These lifecycle hooks default to no-ops, so implementations override only what they need.
     */
    fun onCreate(activity: Activity) {}

    fun onStart(activity: Activity) {}

    fun onResume(activity: Activity) {}

    fun onPause(activity: Activity) {}

    fun onStop(activity: Activity) {}

    fun onDestroy(activity: Activity) {}

    fun onConsentUpdated(activity: Activity)

    fun load(activity: Activity, placement: String)

    /**
     * Omitting params uses a default AdParams.
     */
    fun showAd(
        activity: Activity,
        params: AdParams = AdParams(),
    )

    fun addAdCallback(adCallback: AdCallback)
    fun removeAdCallback(adCallback: AdCallback)
    fun clearAdCallbacks()

    val dailyStatistics: Statistics

    fun isAdAvailable(): Boolean

    fun showCmpDialog(
        activity: AppCompatActivity,
        fm: FragmentManager,
        onConsentUpdated: () -> Unit,
    )

    companion object {
        fun initialize(app: Application) {
            // Each call builds a fresh ThirdPartyDelegate.
            ThirdPartyDelegate().init(app)
        }

        fun create(
            context: Context,
            apiToken: String,
            debugMode: Boolean = false,
        ): HyBidX =
            HyBidXImpl(
                context,
                apiToken,
                debugMode,
            )
    }
}
