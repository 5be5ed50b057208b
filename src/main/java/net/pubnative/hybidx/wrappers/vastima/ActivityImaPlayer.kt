/*
 * Shows, full screen, an IMA ad that was prepared elsewhere and stored in VastWrapper.adContent
 * under a placement key. showAd starts the activity with that placement as an extra. onCreate
 * looks up the ImaContent, makes its uiContainer the content view, attaches both listeners and
 * starts the AdsManager. onPause and onResume pause and resume the manager, and finish and
 * onDestroy detach the listeners again. The ad closes the activity itself once all ads complete or
 * on any ad error.
 */
package net.pubnative.hybidx.wrappers.vastima

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import net.pubnative.hybidx.R

class ActivityImaPlayer : AppCompatActivity() {
    private var playerContainer: ViewGroup? = null
    private var imaContent: ImaContent? = null
    private val eventListener: AdEvent.AdEventListener
    private val errorListener: AdErrorEvent.AdErrorListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val placement = intent.getStringExtra(EXTRA_AD_PLACEMENT)
        // A missing or blank placement is a caller error, so the activity crashes instead of
        // closing quietly.
        if (placement.isNullOrBlank()) {
            throw IllegalArgumentException("placement is not set")
        }
        Log.e("imatest", "adcontent size is ${VastWrapper.adContent.size}, placement is $placement")
        // An unknown placement closes at once with no transition animation, so nothing visible
        // flashes on screen.
        if (!VastWrapper.adContent.containsKey(placement)) {
            super.finish()
            overridePendingTransition(0, 0)
            return
        }
        imaContent = VastWrapper.adContent[placement]
        if (imaContent == null) throw IllegalArgumentException("ima content is null")
        (imaContent?.uiContainer?.parent as? ViewGroup)?.removeAllViews()
        setContentView(imaContent?.uiContainer)
        // The listeners are attached before start so that events and errors raised right away
        // still reach this activity.
        imaContent?.adsManager?.addAdEventListener(eventListener)
        imaContent?.adsManager?.addAdErrorListener(errorListener)
        imaContent?.adsManager?.start()
    }

    override fun onResume() {
        imaContent?.adsManager?.resume()
        super.onResume()
    }

    override fun onPause() {
        imaContent?.adsManager?.pause()
        super.onPause()
    }

    override fun finish() {
        playerContainer?.removeView(imaContent?.uiContainer)
        // The AdsManager stays in VastWrapper.adContent, so its listeners are removed to stop it
        // calling back into this closed activity.
        imaContent?.adsManager?.removeAdErrorListener(errorListener)
        imaContent?.adsManager?.removeAdEventListener(eventListener)

        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This repeats the cleanup from finish for an activity that is destroyed without passing
        // through finish.
        playerContainer?.removeView(imaContent?.uiContainer)
        imaContent?.adsManager?.removeAdErrorListener(errorListener)
        imaContent?.adsManager?.removeAdEventListener(eventListener)
    }

    // Disable back button for disabling early ad cancellation
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Deliberately empty
    }

    companion object {
        private const val EXTRA_AD_PLACEMENT = "EXTRA_AD_PLACEMENT"

        fun showAd(placement: String, appContext: Context) {
            val playerIntent = Intent(appContext, ActivityImaPlayer::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because appContext need not be an activity.
            playerIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            playerIntent.putExtra(EXTRA_AD_PLACEMENT, placement)
            appContext.startActivity(playerIntent)
        }
    }

    /**
     * Both listener properties are vals with no initializer, so they must be assigned here.
     */
    init {
        // Show a toast when the ad is tapped and close the player once all ads are completed
        eventListener = AdEvent.AdEventListener { adEvent: AdEvent ->
            when (adEvent.type) {
                AdEvent.AdEventType.TAPPED -> {
                    Toast.makeText(this@ActivityImaPlayer, getString(R.string.toast_ima_tapped), Toast.LENGTH_SHORT).show()
                }
                AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                    // This goes through the overridden finish, so the listeners are detached
                    // before the activity closes.
                    this@ActivityImaPlayer.finish()
                }
                else -> {}
            }
        }

        // Close the player on any ad error
        errorListener = AdErrorEvent.AdErrorListener { this@ActivityImaPlayer.finish() }
    }

}
