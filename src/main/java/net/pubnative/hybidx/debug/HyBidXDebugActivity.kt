/*
 * A debug screen that lists preloaded ad wrappers and shows an ad when a row is tapped. Callers
 * open it through show, which stores the HyBidX instance and an optional result callback in
 * companion fields before starting the activity. onCreate reads those fields, forwards each
 * lifecycle event to the instance and builds a RecyclerView backed by RtaAdapter. A subscription
 * to the preload delegate redraws the whole list on the main thread whenever it emits, and
 * onDestroy clears it. A tap asks the instance to show that wrapper's ad, then hands the result to
 * the callback and to a toast.
 */
package net.pubnative.hybidx.debug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.hybidx.HyBidX
import net.pubnative.hybidx.HyBidXImpl
import net.pubnative.hybidx.R

class HyBidXDebugActivity : AppCompatActivity() {

    companion object {

        /**
         * Held statically because the instance cannot travel in the Intent; onDestroy resets both
         * fields to null unless the screen is only being recreated.
         */
        private var rta: HyBidXImpl? = null
        private var adResultCallback: ((AdOpportunity) -> Unit)? = null

        /**
         * adResultCallback is not touched here, so a callback stored by an earlier show call stays
         * in place if it has not been cleared yet.
         */
        fun show(activity: Activity, rta: HyBidX) {
            val intent = Intent(activity, HyBidXDebugActivity::class.java)
            setRta(rta)
            activity.startActivity(intent)
        }

        fun show(activity: Activity, rta: HyBidX, onAdResult: ((AdOpportunity) -> Unit)) {
            val intent = Intent(activity, HyBidXDebugActivity::class.java)
            adResultCallback = onAdResult
            setRta(rta)
            activity.startActivity(intent)
        }

        /**
         * Only a HyBidXImpl is stored. Any other HyBidX throws IllegalArgumentException before
         * startActivity runs, so no screen opens.
         */
        private fun setRta(rta: HyBidX) {
            if (rta is HyBidXImpl) {
                this.rta = rta
            } else {
                throw IllegalArgumentException(
                    "What kind of rta object is this? " +
                        "Use HyBidX.create method to create appropriate one"
                )
            }
        }
    }

    private lateinit var rtaList: RecyclerView

    private val subs = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This call runs before assertRtaAvailable. When rta is null, the ?. skips it and the
        // check below then throws.
        rta?.apply { onCreate(this@HyBidXDebugActivity) }
        setContentView(R.layout.activity_debug)
        // Throws IllegalStateException when the screen starts without show having stored an
        // instance.
        assertRtaAvailable()
        findViews()
        initList()
    }

    private fun assertRtaAvailable() {
        if (rta == null) {
            throw IllegalStateException("Rta is not available")
        }
    }

    private fun initList() {
        rtaList.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        rtaList.setHasFixedSize(true)
        rtaList.adapter = createAdapter()
        // Each emission redraws every row, including the config-log row at position 0.
        subscribeToRtaChanges()
    }

    private fun subscribeToRtaChanges() {
        // The !! relies on assertRtaAvailable having passed earlier in onCreate.
        val sub = rta!!.preloadDelegate
            .observePreloaded(false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                rtaList.adapter?.notifyDataSetChanged()
            }
        subs.add(sub)
    }

    private fun createAdapter() =
        RtaAdapter(rta!!.preloadDelegate) {
            onRtaClick(it)
        }

    private fun onRtaClick(wrapper: HyBidXWrapper) {
        // The callback runs before the toast, and the toast shows the AdOpportunity's toString.
        rta?.showAdFromSettings(this, wrapper) {
            adResultCallback?.invoke(it)
            Toast.makeText(this@HyBidXDebugActivity, it.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun findViews() {
        rtaList = findViewById(R.id.rta_list)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the preload subscription so no emission reaches rtaList after the screen is
        // destroyed.
        subs.clear()
        // Forwarded before the fields below may be nulled, so the instance still receives its
        // destroy call.
        rta?.onDestroy(this)
        // Cleared so the static fields do not keep the callback or rta alive after this screen
        // closes; kept across a configuration change, whose new screen reads them in onCreate.
        if (!isChangingConfigurations) {
            adResultCallback = null
            rta = null
        }
    }

    /**
     * Each lifecycle callback is forwarded to rta after the super call. The ?. turns them into
     * no-ops once rta has been cleared.
     */
    override fun onStart() {
        super.onStart()
        rta?.onStart(this)
    }

    override fun onStop() {
        super.onStop()
        rta?.onStop(this)
    }

    override fun onResume() {
        super.onResume()
        rta?.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        rta?.onPause(this)
    }
}
