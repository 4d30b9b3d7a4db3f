/*
 * Shows a bundled HTML page in a WebView, with request parameters appended as its query string,
 * and loads it only when the device reports a connection. onCreate configures the view and
 * registers a JavaScript bridge named "appInterface". It then starts the load through
 * loadUrlOrShowDialog and attaches a RewardWebViewClient built from the activity's private
 * preferences and the "writerPageCount" extra. When offline, a non-cancelable dialog offers Retry,
 * which checks again and either loads or shows a new dialog, or Cancel, which finishes the
 * activity.
 */
package com.ixnonor.crafts.fragment.streak

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import ce.AppJavascriptInterface
import ce.RewardWebViewClient
import requestparams.AppRequestParams
import rstream.diy.papercrafts.R

class StreakRewardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    // Check if the device has an active internet connection; assumes a connection if the check itself fails
    private fun isNetworkAvailable(context: Context): Boolean {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // API 29 and up asks NetworkCapabilities; older releases fall back to NetworkInfo.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                // With no active network the capabilities are null, and comparing with true turns
                // that into false.
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo != null && networkInfo.isConnectedOrConnecting
            }
        } catch (e: Exception) {
            return true
        }
    }

    // Show "No Connection" dialog with Retry and Cancel
    private fun createNoConnectionDialog(context: Context, url: String, webView: WebView): AlertDialog? {
        // Stays null if building throws; both callers dereference it with !!, so that case ends
        // inside their own try blocks.
        var noConnectionDialog: AlertDialog? = null
        try {
            noConnectionDialog = AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(getString(R.string.no_connection))
                .setMessage(getString(R.string.no_internet))
                .setPositiveButton(getString(R.string.retry)) { _, _ ->
                    try {
                        if (isNetworkAvailable(context)) {
                            webView.loadUrl(url)
                        } else {
                            // The pressed button has already dismissed the old dialog, so each
                            // failed retry builds and shows a new one.
                            val dialog = createNoConnectionDialog(context, url, webView)
                            dialog!!.show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    try {
                        (context as Activity).finish()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                .create()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return noConnectionDialog
    }

    @SuppressLint("SetJavaScriptEnabled", "Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streak_reward)

        // The preferences file is named after the package and is only handed on to the WebView
        // client.
        val sharedPreferences: SharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val appRequestParams = AppRequestParams(this, null, null)
        // Falls back to 0 when the extra is missing.
        val writerPageCount = intent.getIntExtra("writerPageCount", 0)

        webView = findViewById(R.id.rewardWebView)
        val webSettings = webView.settings

        // Configure WebView
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.loadsImagesAutomatically = true
        // Off, so scripts in the asset page, loaded from a file URL, can neither read other local
        // files nor reach other origins.
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false

        // WebView JavaScript Interface
        val appJSInterface = AppJavascriptInterface(this)
        // Objects added this way are exposed to pages loaded after the call, so it comes before
        // the first loadUrl.
        webView.addJavascriptInterface(appJSInterface, "appInterface")

        // Load local file with parameters
        val urlToLoad = "file:///android_asset/shareCard/shareCard.html?${appRequestParams.getQueryString(this)}"
        loadUrlOrShowDialog(webView, urlToLoad, this)

        // Attach WebViewClient
        val webViewClient = RewardWebViewClient(this, this, sharedPreferences, writerPageCount)
        webView.webViewClient = webViewClient
    }

    // Loads the URL when online, otherwise shows the no-connection dialog
    fun loadUrlOrShowDialog(mWebView: WebView, url: String, mContext: Context) {
        try {
            // The check assumes a connection if it throws, so an error there leads to a load
            // attempt rather than the dialog.
            if (isNetworkAvailable(mContext)) {
                mWebView.loadUrl(url)
            } else {
                val dialog = createNoConnectionDialog(mContext, url, mWebView)
                dialog!!.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
