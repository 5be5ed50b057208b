/*
 * Full-screen activity that plays an HTML ad already loaded by HtmlVastWrapper. show starts it
 * with a placement name, and onCreate uses that name to look up the shared container in
 * HtmlVastWrapper.placements. onCreate moves the container's WebView into this activity and sends
 * every link to an external viewer. It then subscribes to the container's return stream and calls
 * the page's showAds. When that stream emits, the activity detaches the WebView and finishes
 * without animation. onDestroy repeats the detach so the shared WebView is free for later use.
 */
package net.pubnative.hybidx.wrappers.imahtml

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ActivityHtmlImaPlayer : AppCompatActivity() {

    private var returnSub: Disposable? = null
    private var webView: WebView? = null
    private lateinit var placement: String

    companion object {
        private const val EXTRA_PLACEMENT = "EXTRA_PLACEMENT"

        fun show(appContext: Context, placement: String) {
            val intent = Intent(appContext, ActivityHtmlImaPlayer::class.java)
            // The activity is started from an application context, not an activity, and that
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            intent.putExtra(EXTRA_PLACEMENT, placement)
            appContext.startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so on first start resumeAds follows showAds.
        evaluateJS("window.resumeAds();")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes the text "null" rather than null, so the lookup below uses that
        // string as its key.
        placement = intent.getStringExtra(EXTRA_PLACEMENT).toString()

        val htmlVastContainer = HtmlVastWrapper.placements[placement]
        // No container means the placement was never enabled or was disabled, so the activity
        // closes at once.
        if (htmlVastContainer == null) {
            finish()
            overridePendingTransition(0, 0)
            return
        }

        webView = htmlVastContainer.webView
        // A view that still has a parent cannot be set as content, so the WebView is first taken
        // out of any earlier host.
        val old = webView?.parent as ViewGroup?
        old?.removeAllViews()
        setContentView(htmlVastContainer.webView)

        returnSub = htmlVastContainer.returnFromAdObserver
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The subscription is disposed first because the wrapper reuses the same
                    // processor on later shows, and those emissions must not reach this finished
                    // activity.
                    returnSub?.dispose()
                    val host = webView?.parent as ViewGroup?
                    host?.removeAllViews()
                    finish()
                    overridePendingTransition(0, 0)
                }

        webView?.webViewClient = object : WebViewClient() {
            // Returning true keeps the ad page loaded while the URL opens in whatever app handles
            // ACTION_VIEW.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
                return true
            }
        }
        evaluateJS("window.showAds();")
    }

    override fun onBackPressed() {
        // Back press is ignored while the ad is showing
    }

    /**
     * Detach on destroy too, because the WebView stays referenced from placements after this
     * activity is gone; its client, which refers to this activity, is dropped for the same reason.
     */
    override fun onDestroy() {
        super.onDestroy()
        returnSub?.dispose()
        val old = webView?.parent as ViewGroup?
        old?.removeAllViews()
        webView?.webViewClient = WebViewClient()
    }

    private fun evaluateJS(javaScript: String) {
        // evaluateJavascript exists from API 19 on, and older versions run the script through a
        // javascript: URL instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView?.evaluateJavascript(javaScript, null)
        } else {
            webView?.loadUrl("javascript:$javaScript")
        }
    }
}
