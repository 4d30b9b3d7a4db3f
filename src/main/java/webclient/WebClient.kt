package webclient

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixnonor.crafts.activity.MainActivity
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity
import com.ixnonor.crafts.onboarding_activity.GetPremiumHelper

/**
 * Client of the onboarding page. The page asks the app for things by navigating to app:// URLs:
 * app://notification, app://camera, app://microphone, app://review, app://purchase?sku=<productId>
 * and app://finish?prefs=<chosen preferences> (prefs optional).
 */
class WebClient(
    private val activity: NewOnboardingActivity,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val getPremiumHelper: GetPremiumHelper
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme != "app") {
            return false
        }
        when (url.host) {
            "notification" -> activity.requestNotificationPermission()
            "camera" -> activity.checkCameraPermission()
            "microphone" -> activity.checkMicrophonePermission()
            "review" -> activity.requestInAppReview()
            "purchase" -> url.getQueryParameter("sku")?.let { getPremiumHelper.purchase(activity, it) }
            "finish" -> finishOnboarding(url)
        }
        return true
    }

    // The preferences chosen on the page are what later pages get back as "prefs".
    private fun finishOnboarding(url: Uri) {
        url.getQueryParameter("prefs")?.let { prefs.edit().putString("prefsPlan", it).apply() }
        activity.startActivity(Intent(context, MainActivity::class.java))
        activity.finish()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            activity.showErrorDialog()
        }
    }
}
