/*
 * Checks the debug screen after a real load from the local server. The screen, rebuilt by a
 * rotation, lists a config log line for a disabled object and then one row for each loaded
 * wrapper, colored by whether that wrapper has an ad. Tapping a row plays that wrapper's ad in the
 * IMA player; its result goes back to show's callback, is toasted and is reported as shown. A
 * second test checks that show rejects a HyBidX of another class.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.lang.reflect.Proxy
import java.time.Duration
import net.pubnative.adsbase.AdAction
import net.pubnative.adsbase.AdOpportunity
import net.pubnative.hybidx.debug.HyBidXDebugActivity
import net.pubnative.hybidx.wrappers.vastima.ActivityImaPlayer
import net.pubnative.stubs.ShadowAdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// a screen tall enough for all the rows
@Config(shadows = [ShadowAdvertisingIdClient::class], qualifiers = "h1000dp")
class DebugScreenTest {

    @Test
    fun debugScreenListsTheWrappersAndPlaysTheTappedOne() = startServers().use { server ->
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val hyBidX = HyBidX.create(RuntimeEnvironment.getApplication(), "example-token") as HyBidXImpl
        hyBidX.load(activity, "level_end")
        // Two Ad Request reports mean both wrappers have finished loading, one with an ad and one
        // with no fill.
        waitFor { hyBidX.isAdAvailable() && server.reportsNamed("Ad Request").size == 2 }

        var result: AdOpportunity? = null
        HyBidXDebugActivity.show(activity, hyBidX) { result = it }
        // a rotation recreates the screen
        val screen = Robolectric.buildActivity(HyBidXDebugActivity::class.java, shadowOf(activity).nextStartedActivity).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.findViewById<RecyclerView>(R.id.rta_list)
        // The !! fails the test at once if the row at that position isn't laid out.
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView as TextView

        // Row 0 holds the config log line for the disabled object, ahead of the wrapper rows.
        assertTrue(row(0).text.contains("'video off' is not enabled"))
        // A wrapper row's first text line is its name; the two rows may come in either order, so
        // they are compared as a map from name to color.
        val rows = (1..2).associate { row(it).text.lines()[0] to (row(it).background as ColorDrawable).color }
        // The wrapper with an ad and the wrapper with no fill get different background colors.
        assertEquals(mapOf("name : video high" to Color.parseColor("#CCFFCC"), "name : video empty" to Color.parseColor("#FFCCCC")), rows)

        (1..2).map { row(it) }.single { it.text.startsWith("name : video high") }.performClick()
        // Tapping the row starts the IMA player, which the test builds from that intent and then
        // runs for 6 seconds of looper time.
        val player = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ActivityImaPlayer::class.java.name, player.component!!.className)
        Robolectric.buildActivity(ActivityImaPlayer::class.java, player).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor { result != null && server.reportsNamed("Ad Opportunity").isNotEmpty() }

        // The result is the tapped wrapper's ad with the action SHOWN, and the toast shows that
        // result's toString.
        assertEquals("video high" to AdAction.SHOWN, result!!.name to result!!.adAction)
        assertEquals(result.toString(), ShadowToast.getTextOfLatestToast())
        assertEquals("shown", server.reportsNamed("Ad Opportunity").single().property("RTA App Placement Action"))
    }

    @Test
    fun debugScreenRefusesAnotherHyBidX() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A dynamic proxy implements HyBidX with every call returning null, so it is a HyBidX of
        // another class, and show must throw IllegalArgumentException for it.
        val other = Proxy.newProxyInstance(HyBidX::class.java.classLoader, arrayOf(HyBidX::class.java)) { _, _, _ -> null } as HyBidX
        assertThrows(IllegalArgumentException::class.java) { HyBidXDebugActivity.show(activity, other) }
    }
}
