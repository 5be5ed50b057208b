/*
 * Starts third-party SDKs, either from an Application alone or with keys from an IConfigDelegate.
 */
package net.pubnative.hybidx.thirdparty

import android.app.Activity
import android.app.Application

import net.pubnative.hybidx.config.IConfigDelegate

interface IThirdPartyDelegate {
    fun init(app: Application)
    fun initWithApiKeys(activity: Activity, apiKeysProvider: IConfigDelegate)
}
