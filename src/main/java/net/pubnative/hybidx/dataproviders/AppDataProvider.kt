/*
 * Builds an AppData record for the running app from the PackageManager: version name and code,
 * package name, app label and a Play Store link. Each lookup catches NameNotFoundException and
 * falls back to a default ("", 0 or "unknown"), so getAppData does not throw for that case. The
 * remaining AppData slots are filled with empty strings.
 */
package net.pubnative.hybidx.dataproviders

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import net.pubnative.adsbase.AppData

internal class AppDataProvider : IAppDataProvider{
    override fun getAppData(context: Context): AppData {
        return AppData(
            getAppVersionName(context),
            getAppVersionCode(context),
            context.packageName,
            "",
            "",
            getAppName(context),
            "",
            getPlaystoreUrl(context),
        )
    }

    private fun getAppName(context: Context): String {
        val pm = context.packageManager
        val ai: ApplicationInfo? = try {
            pm.getApplicationInfo(context.packageName, 0)
        } catch (ex: PackageManager.NameNotFoundException) {
            null
        }
        // getApplicationLabel returns a CharSequence, hence toString; a failed lookup yields
        // "unknown" rather than an empty name.
        return if (ai != null) pm.getApplicationLabel(ai).toString() else "unknown"
    }

    private fun getPlaystoreUrl(context: Context): String {
        // Concatenates the package name onto the PLAYSTORE_URL prefix as the id value, with no
        // encoding applied.
        return PLAYSTORE_URL + context.packageName

    }

    private fun getAppVersionName(context: Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    private fun getAppVersionCode(context: Context): Int =
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code is read and narrowed with toInt, which keeps only its
                // low 32 bits; older releases read the int field.
                pInfo.longVersionCode.toInt()
            } else {
                pInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }

    companion object {
        private const val PLAYSTORE_URL = "http://play.google.com/store/apps/details?id="
    }
}
