/*
 * Abstracts DeviceData collection; create returns a new DeviceDataProvider so callers depend only
 * on this interface.
 */
package net.pubnative.hybidx.dataproviders

import android.content.Context
import net.pubnative.adsbase.DeviceData

internal interface IDeviceDataProvider {
    fun getDeviceData(context: Context): DeviceData

    companion object {
        fun create(): IDeviceDataProvider {
            return DeviceDataProvider()
        }
    }
}
