package ce

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import rstream.diy.papercrafts.R

/**
 * Client of the streak share card: hands the page the count it shows once it has loaded, and
 * offers a retry when the page itself fails to load.
 */
class RewardWebViewClient(
    private val activity: Activity,
    private val context: Context,
    prefs: SharedPreferences,
    private val writerPageCount: Int
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String?) {
        view.evaluateJavascript("showCard($writerPageCount)", null)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (!request.isForMainFrame || activity.isFinishing) {
            return
        }
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(context.getString(R.string.no_connection))
            .setMessage(context.getString(R.string.no_internet))
            .setPositiveButton(context.getString(R.string.retry)) { _, _ -> view.reload() }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ -> activity.finish() }
            .show()
    }
}
