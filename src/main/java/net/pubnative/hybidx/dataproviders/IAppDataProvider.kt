/*
 * Abstracts AppData collection; create returns an AppDataProvider so callers depend only on this
 * interface.
 */
package net.pubnative.hybidx.dataproviders

import android.content.Context
import net.pubnative.adsbase.AppData

internal interface IAppDataProvider {
    fun getAppData(context: Context): AppData

    companion object {
        fun create(): IAppDataProvider {
            return AppDataProvider()
        }
    }
}
