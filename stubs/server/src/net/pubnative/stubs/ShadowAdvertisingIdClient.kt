// Stand-in for the device's Google Play services, which Robolectric lacks: answers
// AdvertisingIdClient.getAdvertisingIdInfo with this run's advertising id, tracking not limited.
// Given to Robolectric through @Config(shadows = [ShadowAdvertisingIdClient::class]).
package net.pubnative.stubs

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AdvertisingIdClient::class)
class ShadowAdvertisingIdClient {
    companion object {
        private val advertisingId = UUID.randomUUID().toString()

        @JvmStatic
        @Implementation
        fun getAdvertisingIdInfo(context: Context): AdvertisingIdClient.Info =
            AdvertisingIdClient.Info(advertisingId, false)
    }
}
