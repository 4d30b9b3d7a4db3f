package ld

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.ixnonor.crafts.animegenerator.AnimeGeneratorActivity

/**
 * The generator pages' "AndroidBridge". The page calls these on a background thread, so anything
 * that touches the activity's views or dialogs is posted to the UI thread.
 */
class JavaScriptBridge(
    private val activity: AnimeGeneratorActivity,
    private val webView: WebView,
    private val onAction: (String, String) -> Unit,
    private val onShare: (String) -> Unit
) {

    /** action is "fav" with the image's data URL, or "remove-fav" with the saved file path. */
    @JavascriptInterface
    fun favAction(action: String, image: String) {
        activity.runOnUiThread { onAction(action, image) }
    }

    @JavascriptInterface
    fun shareImage(image: String) {
        activity.runOnUiThread { onShare(image) }
    }

    @JavascriptInterface
    fun downloadImage(url: String) {
        activity.runOnUiThread { activity.onDownloadImageClicked(url) }
    }

    @JavascriptInterface
    fun startVoiceInput() {
        activity.runOnUiThread { activity.startVoiceRecognition() }
    }

    @JavascriptInterface
    fun showRewardedAd() {
        activity.runOnUiThread { activity.showRewardedAd() }
    }

    /** The activity answers with the page's reloadPage() when the daily limit allows. */
    @JavascriptInterface
    fun checkGenerateLimit(model: String) {
        activity.runOnUiThread { activity.checkGenerateLimit(model, webView) }
    }

    /** The page reports each image it made; this is the count checkGenerateLimit reads. */
    @JavascriptInterface
    fun imageGenerated() {
        val prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        prefs.edit().putInt("DailyImageGenerateCount", prefs.getInt("DailyImageGenerateCount", 0) + 1).apply()
    }

    /** The favourite file the favourites page shows. */
    @JavascriptInterface
    fun getFavFilePath(): String = activity.favFilePath

    /** The page's goBack() closes the screen when it has nothing to go back to. */
    @JavascriptInterface
    fun close() {
        activity.runOnUiThread { activity.finish() }
    }
}
