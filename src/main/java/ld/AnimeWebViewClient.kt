package ld

import android.content.Intent
import android.content.SharedPreferences
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity
import rstream.diy.papercrafts.R

/** Keeps the generator's asset pages in the WebView and tells the page when a rewarded ad is over. */
class AnimeWebViewClient(
    prefs: SharedPreferences,
    private val activity: AnimeGeneratorActivity
) : WebViewClient() {

    /** Called on the UI thread by the ad callbacks; the page's onRewardAdClosed() goes on from there. */
    fun onRewardAdClosed() {
        activity.findViewById<WebView>(R.id.webView)?.evaluateJavascript("onRewardAdClosed()", null)
    }

    /** file:// pages stay here; any other link opens outside the app. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.scheme == "file") {
            return false
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        return true
    }
}
