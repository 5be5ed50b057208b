/*
 * Checks how consent reaches the SDK. The first test opens the CMP dialog, rotates the activity,
 * then calls the page's PNJI bridge from a background thread as a page script would. It then
 * checks that the consent string is stored in the default preferences, in the SDK's user data and
 * in a wrapper, that the caller's callback ran on the main thread and that the dialog closed. The
 * second test checks that the IAB consent keys set subjectToGdpr and the consent string, both
 * through onConsentUpdated and through a preference listener as each key is written.
 */
package net.pubnative.hybidx

import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import net.pubnative.hybidx.cmp.CmpDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity, SDK
     * and preferences view.
     */
    private val controller = Robolectric.buildActivity(ThemedActivity::class.java).setup()
    private val activity = controller.get()
    private val hyBidX = HyBidX.create(app, "token") as HyBidXImpl
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun consentGivenInTheDialogReachesTheSdkAndItsWrappers() {
        val wrapper = FillingWrapper(activity, adOp("video"))
        // The wrapper is installed directly, so consent can reach it without any config load.
        hyBidX.preloadDelegate.initWrappers(listOf(wrapper), 1)
        var callerThread: Thread? = null
        hyBidX.showCmpDialog(activity, activity.supportFragmentManager) { callerThread = Thread.currentThread() }
        shadowOf(Looper.getMainLooper()).idle()
        // a rotation recreates the activity and the dialog
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = recreated.supportFragmentManager.findFragmentByTag("cmp_management") as CmpDialog
        val webView = dialog.requireView() as WebView
        // The dialog's WebView loads the CMP page from the local server, with the app name in its
        // query.
        assertEquals("http://localhost:8089/cmp/index.html?app_name=HyBidX", shadowOf(webView).lastLoadedUrl)

        // the page's button, as its script calls the bridge on a background thread
        val bridge = shadowOf(webView).getJavascriptInterface("PNJI")
        // The bridge method is called by reflection on a new thread, and isAccessible lets it be
        // invoked whatever its visibility; join waits for the call, and the idle after it runs
        // whatever it posted to the main looper.
        thread {
            bridge.javaClass.getDeclaredMethod("consentUpdated", String::class.java, String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }.invoke(bridge, "CONSENT-1", "all partners", "true", "1")
        }.join()
        shadowOf(Looper.getMainLooper()).idle()

        // The same string must appear in the preference, in the SDK's user data and in the
        // wrapper, and the dialog's callback must have run on the main thread.
        assertEquals("CONSENT-1", prefs.getString("IABTCF_TCString", null))
        assertEquals("CONSENT-1", hyBidX.userData.consentString)
        assertEquals("CONSENT-1", wrapper.consent)
        assertSame(Looper.getMainLooper().thread, callerThread)
        // Once consent is given the dialog is no longer in the fragment manager.
        assertNull(recreated.supportFragmentManager.findFragmentByTag("cmp_management"))
    }

    @Test
    fun consentKeysUpdateTheUserData() {
        // With no consent keys saved, subjectToGdpr comes out true and the consent string empty.
        hyBidX.onConsentUpdated(activity)
        assertEquals(true, hyBidX.userData.subjectToGdpr)
        assertEquals("", hyBidX.userData.consentString)

        // IABTCF_gdprApplies 0 turns subjectToGdpr false; commit writes synchronously, so the next
        // call reads the new values.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).putString("IABTCF_TCString", "TCF-2").commit()
        hyBidX.onConsentUpdated(activity)
        assertEquals(false, hyBidX.userData.subjectToGdpr)
        assertEquals("TCF-2", hyBidX.userData.consentString)

        // the preference listener follows each consent key as it changes
        prefs.edit().putString("IABUSPrivacy_String", "1YNN").commit()
        // No onConsentUpdated call comes before this check: the value changed as soon as commit
        // wrote the key, and the latest key written wins.
        assertEquals("1YNN", hyBidX.userData.consentString)
        prefs.edit().putString("IABTCF_TCString", "TCF-3").commit()
        assertEquals("TCF-3", hyBidX.userData.consentString)
    }
}

/** An app's activity with an AppCompat theme, which a recreated instance takes again. */
class ThemedActivity : AppCompatActivity() {
    /**
     * The theme is set before super.onCreate because AppCompat views need an AppCompat theme; a
     * recreated instance runs onCreate again and takes it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
    }
}
