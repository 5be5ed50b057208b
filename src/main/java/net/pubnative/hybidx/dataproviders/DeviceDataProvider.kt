/*
 * Gathers device facts into a DeviceData: Build fields for brand, manufacturer, model and OS,
 * system display metrics, the network operator name and Google Play services availability.
 * getDeviceData is the only override and calls the helpers in argument order. The version string
 * "0.7.10" and several trailing fields are fixed literals, empty strings or null rather than
 * measured values. Display values come from Resources.getSystem(), so they are read without the
 * caller's Context.
 */
package net.pubnative.hybidx.dataproviders

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import net.pubnative.adsbase.DeviceData

internal class DeviceDataProvider : IDeviceDataProvider{
    override fun getDeviceData(context : Context): DeviceData {
        return DeviceData(
                "",
                "0.7.10",
               getBrand(),
               getManufacturer(),
               getCarrier(context),
               getModel(),
               getOsVersionName(),
                getOsVersion(),
                getDpi(),
                getScreenHeight(),
                getScreenWidth(),
                isGooglePlayServicesAvailable(context),
                "",
                "",
                "",
                "",
                "",
                null,
                null
        )
    }

    private fun isGooglePlayServicesAvailable(context : Context,): Boolean {
        val googleApiAvailability =GoogleApiAvailabilityLight.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
        // Any result code other than SUCCESS, such as services missing, outdated or disabled,
        // reports false.
        return (resultCode == ConnectionResult.SUCCESS)
    }

    private fun getScreenWidth() : Int {
        // Width and height are raw pixels taken from the system Resources, not from the caller's
        // Context.
        return Resources.getSystem().displayMetrics.widthPixels
    }

    private fun getScreenHeight() : Int {
        return Resources.getSystem().displayMetrics.heightPixels
    }
    private fun getDpi() : Int {
        // densityDpi is dots per inch, e.g. 480 on an xxhdpi screen, not a scale factor like 3.0.
        return Resources.getSystem().displayMetrics.densityDpi
    }

    private fun getCarrier(context : Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The operator name can be empty, e.g. with no SIM inserted; that empty string is passed
        // through unchanged.
        return manager.networkOperatorName
    }
    private fun getAppVersionName(context : Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    private fun getAppVersionCode(context : Context): Int =
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Narrowing with toInt keeps only the low 32 bits of the long version code from
                // API 28 on; earlier releases read the int field, and a failed lookup gives 0.
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }

    /**
     * RELEASE is the version string, while getOsVersion returns the integer API level, e.g. 33.
     */
    private fun getOsVersionName() = Build.VERSION.RELEASE

    private fun getOsVersion(): Int = Build.VERSION.SDK_INT

    private fun getModel() = Build.MODEL

    private fun getManufacturer() = Build.MANUFACTURER

    private fun getBrand() = Build.BRAND

    private fun getVersionInfo(context: Context) {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val version = pInfo.versionName
            val versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
