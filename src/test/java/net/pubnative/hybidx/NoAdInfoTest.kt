/*
 * Checks that a load still goes on when Google Play services give no advertising id info: the
 * shadow below makes getAdvertisingIdInfo return null, and the SdkTest setup loads level_end and
 * records the callbacks and device data.
 */
package net.pubnative.hybidx

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowNoAdInfo::class])
class NoAdInfoTest : SdkTest("example-token") {

    @Test
    fun loadGoesOnWithAnEmptyIdWhenNoAdInfoIsFound() {
        hyBidX.load(activity, "level_end")
        // Stops waiting on success or on a failure, so a failed load reaches the assertions below
        // instead of timing out.
        waitFor { hyBidX.isAdAvailable() || "failed to load" in callback.events }

        assertEquals(listOf("available false", "available true"), callback.events)
        assertEquals("" to null, hyBidX.deviceData.adId to hyBidX.deviceData.adTrackingLimited)
    }
}

/** Google Play services that find no advertising id info. */
@Implements(AdvertisingIdClient::class)
class ShadowNoAdInfo {
    companion object {
        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info? = null
    }
}
