package net.pubnative.hybidx.cmp

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import net.pubnative.hybidx.R

class CmpDialog : DialogFragment() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.LibDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws if the fragment has no activity, because the WebView is built on the activity's
        // context.
        webView = activity?.let { WebView(it) }!!
        initWebview()
        loadCmp()
        return webView
    }

    private fun loadCmp() {
        val appName = getApplicationName(webView.context)
        webView.loadUrl("${getString(R.string.cmp_link)}?app_name=${Uri.encode(appName)}")
    }

    /**
     * A labelRes of 0 means the label is not a string resource, so nonLocalizedLabel is used
     * instead.
     */
    private fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return when {
            stringId == 0 -> applicationInfo.nonLocalizedLabel.toString()
            else -> context.getString(stringId)
        }
    }

    private fun initWebview() {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.setAppCachePath(
            webView.context.cacheDir.absolutePath
        )
        setJSInterface(webView)
    }

    private fun setJSInterface(webView: WebView) {
        webView.addJavascriptInterface(
            object {

                // Called from page JavaScript under the name PNJI. Every argument arrives as a
                // string, so only the exact text "true" sets the flag.
                @JavascriptInterface
                fun consentUpdated(
                    userConsent: String,
                    externalPartnerList: String,
                    allPurposeIdsAllowed: String,
                    cmpVersion: String
                ) {
                    saveConsent(
                        userConsent,
                        externalPartnerList,
                        allPurposeIdsAllowed == "true",
                        cmpVersion,
                    )
                    // The bridge calls in on a background thread; the callback and dismiss touch
                    // the UI, so they run on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        onConsentUpdated?.invoke()
                        dismiss()
                    }
                }
            },
            "PNJI",
        )
    }

    private fun saveConsent(
        userConsent: String,
        externalPartnerList: String,
        allPurposeIdsAllowed: Boolean,
        cmpVersion: String,
    ) {
        PreferenceManager.getDefaultSharedPreferences(webView.context).edit()
            .putString("IABTCF_TCString", userConsent).apply()
    }

    companion object {
        /**
         * Kept in the companion, so only one callback is held at a time. A later show replaces it,
         * and destroying any dialog clears it, unless the dialog is only being recreated.
         */
        private var onConsentUpdated: (() -> Unit)? = null

        fun show(
            activity: AppCompatActivity,
            fm: FragmentManager,
            onConsentUpdated: () -> Unit,
        ) {
            this.onConsentUpdated = onConsentUpdated
            val dialog = CmpDialog()
            // Lets the dialog be added even after the activity has saved its state. The
            // transaction may then be lost on restore.
            fm.beginTransaction().add(dialog, "cmp_management").commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static reference so the caller's lambda is not kept alive after the dialog is
        // gone; a configuration change recreates the dialog, which still needs it.
        if (activity?.isChangingConfigurations != true) {
            onConsentUpdated = null
        }
    }
}
