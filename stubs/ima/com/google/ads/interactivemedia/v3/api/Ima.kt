// Stand-in for the IMA SDK (an ad service that no registry here serves): only the members that
// VastWrapper, ImaContent and ActivityImaPlayer call. It fetches the VAST tag, tells an answer with
// an <Ad> from one without, shows a plain view for the ad and completes it after its <Duration>.
package com.google.ads.interactivemedia.v3.api

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

private val mainHandler = Handler(Looper.getMainLooper())

class ImaSdkFactory private constructor() {
    fun createAdsRenderingSettings() = AdsRenderingSettings()
    fun createAdDisplayContainer() = AdDisplayContainer()
    fun createImaSdkSettings() = ImaSdkSettings()
    fun createAdsRequest() = AdsRequest()
    // The context and settings are ignored here, unlike IMA, which uses them to set up the loader.
    fun createAdsLoader(context: Context, settings: ImaSdkSettings, container: AdDisplayContainer) =
        AdsLoader(container)

    companion object {
        private val instance = ImaSdkFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}

class ImaSdkSettings

class AdDisplayContainer {
    var adContainer: ViewGroup? = null
}

class AdsRequest {
    var adTagUrl: String? = null
    var adWillAutoPlay = false
        private set

    fun setAdWillAutoPlay(autoPlay: Boolean) {
        adWillAutoPlay = autoPlay
    }
}

class AdsRenderingSettings {
    var loadVideoTimeout = 0
    var uiElements: Set<Any> = emptySet()
        private set
    var disableUi = false
        private set

    fun setUiElements(elements: Set<Any>) {
        uiElements = elements
    }

    fun setDisableUi(disable: Boolean) {
        disableUi = disable
    }
}

class AdError(val errorCode: Int, val errorType: String)

class AdErrorEvent(val error: AdError) {
    fun interface AdErrorListener {
        fun onAdError(event: AdErrorEvent)
    }
}

class AdEvent(val type: AdEventType) {
    enum class AdEventType { LOADED, CLICKED, TAPPED, ALL_ADS_COMPLETED }

    fun interface AdEventListener {
        fun onAdEvent(event: AdEvent)
    }
}

class AdsManagerLoadedEvent(val adsManager: AdsManager)

class AdsLoader(private val container: AdDisplayContainer) {
    private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()
    private val loadedListeners = mutableListOf<AdsLoadedListener>()

    fun interface AdsLoadedListener {
        fun onAdsManagerLoaded(event: AdsManagerLoadedEvent)
    }

    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.add(listener) }
    fun removeAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.remove(listener) }
    fun addAdsLoadedListener(listener: AdsLoadedListener) { loadedListeners.add(listener) }
    fun removeAdsLoadedListener(listener: AdsLoadedListener) { loadedListeners.remove(listener) }

    /** Fetches the tag off the main thread and answers on it. */
    fun requestAds(request: AdsRequest) {
        thread {
            var code = -1
            val vast = try {
                val connection = URL(request.adTagUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                code = connection.responseCode
                if (code / 100 == 2) connection.inputStream.bufferedReader().use { it.readText() } else null
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                // This stub only checks the text for an <Ad element and reads its <Duration>, with
                // 3000 ms if there is none (00:00:15.5 gives 15500 ms); IMA parses and validates
                // the whole VAST response.
                if (vast != null && Regex("<Ad[\\s>]").containsMatchIn(vast)) {
                    val event = AdsManagerLoadedEvent(AdsManager(container, durationMs(vast)))
                    loadedListeners.toList().forEach { it.onAdsManagerLoaded(event) }
                } else {
                    // Here the error code is the HTTP status, or -1 if the fetch failed, and the
                    // type is a string; IMA reports its own AdErrorCode and AdErrorType enums.
                    val event = AdErrorEvent(AdError(code, if (vast == null) "LOAD" else "NO_AD"))
                    errorListeners.toList().forEach { it.onAdError(event) }
                }
            }
        }
    }

    private fun durationMs(vast: String): Long {
        val match = Regex("<Duration>\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)\\s*</Duration>").find(vast)
            ?: return DEFAULT_DURATION_MS
        val (h, m, s) = match.destructured
        return ((h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong())
    }

    private companion object {
        const val DEFAULT_DURATION_MS = 3000L
    }
}

class AdsManager internal constructor(private val container: AdDisplayContainer, private val durationMs: Long) {
    private val eventListeners = mutableListOf<AdEvent.AdEventListener>()
    private val errorListeners = mutableListOf<AdErrorEvent.AdErrorListener>()
    private var remainingMs = durationMs
    private var startedAt = 0L
    private var started = false
    private var playing = false
    private val complete = Runnable {
        started = false
        playing = false
        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED)
    }

    fun addAdEventListener(listener: AdEvent.AdEventListener) { eventListeners.add(listener) }
    fun removeAdEventListener(listener: AdEvent.AdEventListener) { eventListeners.remove(listener) }
    fun addAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.add(listener) }
    fun removeAdErrorListener(listener: AdErrorEvent.AdErrorListener) { errorListeners.remove(listener) }

    /**
     * The rendering settings are ignored here, unlike IMA, which applies them.
     */
    fun init(settings: AdsRenderingSettings?) {
        mainHandler.post { fire(AdEvent.AdEventType.LOADED) }
    }

    /** Shows the ad in the container; a click on it fires CLICKED and TAPPED. */
    fun start() {
        val adContainer = container.adContainer ?: return
        // A gray "Ad" label stands in for IMA's video player, and completion comes on a timer
        // rather than from playback.
        val adView = TextView(adContainer.context).apply {
            text = "Ad"
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.DKGRAY)
            setOnClickListener {
                fire(AdEvent.AdEventType.CLICKED)
                fire(AdEvent.AdEventType.TAPPED)
            }
        }
        adContainer.removeAllViews()
        adContainer.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        remainingMs = durationMs
        started = true
        play()
    }

    fun pause() {
        if (!playing) return
        mainHandler.removeCallbacks(complete)
        remainingMs -= System.currentTimeMillis() - startedAt
        playing = false
    }

    fun resume() {
        if (started && !playing) play()
    }

    fun destroy() {
        mainHandler.removeCallbacks(complete)
        started = false
        playing = false
        container.adContainer?.removeAllViews()
    }

    private fun play() {
        playing = true
        startedAt = System.currentTimeMillis()
        mainHandler.postDelayed(complete, remainingMs)
    }

    private fun fire(type: AdEvent.AdEventType) {
        val event = AdEvent(type)
        eventListeners.toList().forEach { it.onAdEvent(event) }
    }
}
