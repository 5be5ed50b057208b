/*
 * Drives the preload and show delegates and the SharedPreferences counter strategies directly,
 * with FillingWrappers that always fill. The show delegate's shown set feeds back into the preload
 * delegate's choice of which wrappers to load.
 */
package net.pubnative.hybidx

import android.app.Activity
import android.content.Context
import net.pubnative.adsbase.AdAction
import net.pubnative.hybidx.preload.PreloadDelegate
import net.pubnative.hybidx.show.ShowDelegate
import net.pubnative.hybidx.show.ShowEventType
import net.pubnative.hybidx.store.SharePreferencesSaveIntStrategy
import net.pubnative.hybidx.store.SharedPreferencesReadIntStrategy
import net.pubnative.hybidx.store.SharedPreferencesResetValuesStrategy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreloadShowTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun preloadTakesUnshownMaximizedFirstThenBestEcpmUpToTheCount() {
        val wrappers = listOf(
            adOp("low", eCPM = 1f), adOp("mid", eCPM = 5f),
            adOp("vip shown", eCPM = 9f, maximized = true), adOp("vip", eCPM = 2f, maximized = true),
        ).map { FillingWrapper(activity, it) }
        val requested = mutableListOf<String>()
        // The first lambda marks only "vip shown" as shown; the last one records each opportunity
        // the delegate asks to load.
        val delegate = PreloadDelegate({ setOf(wrappers[2].uniqueValue) }, SharedPreferencesResetValuesStrategy(prefs), { adOp, _ -> requested.add(adOp.name) })
        delegate.initWrappers(wrappers, 2)

        delegate.preload(activity)
        waitFor { delegate.preloadedWrappers.size == 2 && requested.size == 2 }

        // With a count of 2, the unshown maximized "vip" (eCPM 2) comes first, then the best
        // remaining eCPM: "vip shown" at 9 beats "mid" at 5, since being shown drops a wrapper out
        // of the maximized rank but not out of the eCPM ranking.
        assertEquals(setOf("vip", "vip shown"), delegate.preloadedWrappers.map { it.adOpportunity.name }.toSet())
        assertEquals(setOf("vip", "vip shown"), requested.toSet())
        assertEquals(4, delegate.wrappers.size)
    }

    @Test
    fun showPicksUnshownMaximizedThenAnotherProviderThenBestRcpm() {
        lateinit var show: ShowDelegate
        // lateinit lets this lambda refer to show before it exists; nothing may call the lambda
        // until the next line assigns it.
        val preloadDelegate = PreloadDelegate({ show.shownRtas }, SharedPreferencesResetValuesStrategy(prefs), { _, _ -> })
        show = ShowDelegate(SharedPreferencesReadIntStrategy(prefs), SharePreferencesSaveIntStrategy(prefs), preloadDelegate)

        // With no wrappers set up, a show gives a single RESULT whose opportunity carries a
        // general passback.
        val passback = show.showAd(activity).test().values().single()
        assertEquals(ShowEventType.RESULT to AdAction.GENERAL_PASSBACK, passback.eventType to passback.adOpportunity.adAction)

        val wrappers = listOf(
            adOp("best", provider = "p1", rCPM = 5f, maximized = true),
            adOp("second", provider = "p1", rCPM = 4f),
            adOp("other", provider = "p2", rCPM = 3f),
        ).map { FillingWrapper(activity, it) }
        preloadDelegate.initWrappers(wrappers, 3)
        preloadDelegate.preload(activity)
        val shown = (1..3).map {
            // FillingWrapper clears hasAd on each show, so each round waits until three wrappers
            // are loaded again.
            waitFor { preloadDelegate.preloadedWrappers.size == 3 }
            val events = show.showAd(activity).test()
            waitFor { events.valueCount() == 2 }
            events.values().map { it.eventType } to events.values().last().adOpportunity.name
        }
        val open = listOf(ShowEventType.AD_OPEN, ShowEventType.RESULT)
        // The picks run "best" (unshown, maximized), then "other" (a provider other than p1), then
        // "best" again on the top rCPM of 5; each show emits AD_OPEN, then RESULT.
        assertEquals(listOf(open to "best", open to "other", open to "best"), shown)
        assertEquals(Statistics(clickedCount = 0, shownCount = 3), show.ctrInfo)
    }

    @Test
    fun dailyCountersStartOverOnANewDay() {
        val save = SharePreferencesSaveIntStrategy(prefs)
        val read = SharedPreferencesReadIntStrategy(prefs)
        val reset = SharedPreferencesResetValuesStrategy(prefs)
        val yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L

        save.save("shown", 1)
        save.save("shown", 2)
        reset.resetDailyValues("shown")
        // Saves add to the stored value (1 + 2 = 3), and a reset on the same day keeps it.
        assertEquals(3, read.read("shown"))

        // A counter's day is kept under "date" plus its name; moving it to yesterday makes the
        // next save start over at 1 and the next reset clear it to 0.
        prefs.edit().putLong("dateshown", yesterday).commit()
        save.save("shown", 1)
        assertEquals(1, read.read("shown"))

        prefs.edit().putLong("dateshown", yesterday).commit()
        reset.resetDailyValues("shown")
        assertEquals(0, read.read("shown"))
    }
}
