/*
 * Hosts an HTML prompt page from the app's assets in a WebView and carries out the native side of
 * what that page asks for: saving, sharing and favoriting images, voice input, rewarded ads and
 * the daily generation limit. onCreate must run first, because it sets up sharedPreferences,
 * baseValues, webView and animeWebViewClient for the other methods, resets the daily count when
 * the day changes, and installs the JavaScriptBridge that routes favorites to updateFavorites and
 * shares to onShareImageClicked. Images flow from a remote or app-private URL through
 * resolveImageUrl into a staging file under filesDir and then into a MediaStore entry, which is
 * deleted again when the copy fails. SharedPreferences under the package name hold the shared
 * state: the login token, the favorites list, the subscription flags and the per-day image count.
 * Native code talks back to the page by loading javascript: URLs such as feedText, reloadPage and
 * goBack.
 */
package com.ixnonor.crafts.animegenerator

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import android.content.ContentValues
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import requestparams.AppRequestParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ld.AnimeWebViewClient
import ld.JavaScriptBridge
import nd.ActionTracker
import okio.Path.Companion.toOkioPath
import org.json.JSONArray
import org.json.JSONObject
import rstream.diy.papercrafts.R
import xb.PermissionHelper
import xb.PermissionRequestContract
import yb.ContentResolverFileSystem
import yb.toContentPath
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AnimeGeneratorActivity : AppCompatActivity() {


    private lateinit var webView: WebView
    private lateinit var baseValues: AppRequestParams
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * While this is false, the decline button of the no-network dialog finishes the activity
     * instead of only closing the dialog.
     */
    private var isPopupShown = false


    /**
     * Both ad fields are set when a load succeeds and cleared after the ad is dismissed or fails
     * to show, so a used ad is never shown twice.
     */
    private var isRewardAdLoaded = false
    private var rewardedAd: RewardedAd? = null
    /**
     * Assigned in onCreate; the ad callbacks call onRewardAdClosed on it when the ad goes away,
     * shown or not.
     */
    private lateinit var animeWebViewClient: AnimeWebViewClient

    private val permissionHelper = PermissionHelper(this)
    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires; each result goes to onPermissionResult.
     */
    private val permissionLauncher = registerForActivityResult(PermissionRequestContract()) { result ->
        onPermissionResult(result)
    }

    private fun onPermissionResult(result: Boolean) {

    }


    /**
     * Links startVoiceRecognition to the branch in onActivityResult that passes the spoken text to
     * the page.
     */
    private val speechRequestCode = 184
    /**
     * Set in onCreate from the favFilePath extra when the activity is opened from favorites; a
     * missing extra still gives the text null, because a Kotlin string template renders null that
     * way.
     */
    var favFilePath = ""
        private set


    /**
     * Decodes a data URL or a bare Base64 string into a new PNG file in filesDir and returns its
     * absolute path. substringAfter returns the whole input when the base64, marker is absent, so
     * both forms reach the decoder, and invalid Base64 makes Base64.decode throw. The millisecond
     * timestamp in the name gives each call its own file.
     */
    private fun saveBase64Image(context: Context, base64Image: String): String {
        val base64Data = base64Image.substringAfter("base64,")

        val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)

        val fileName = "anime_fav_image_${System.currentTimeMillis()}.png"

        val file = File(context.filesDir, fileName)

        FileOutputStream(file).use { outputStream ->
            outputStream.write(imageBytes)
        }

        return file.absolutePath
    }


    /**
     * Despite its name, this only attaches the full-screen callback to the loaded ad, and
     * showRewardedAd does the display. onAdLoaded calls it, so every loaded ad has the callback
     * before it can be shown.
     */
    private fun showRewardAd() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("RewardAds", "Ad was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("RewardAds", "Ad dismissed fullscreen content.")
                // Dropping the reference marks the ad as used, since a RewardedAd can be shown
                // only once, and a fresh load starts right after.
                rewardedAd = null
                isRewardAdLoaded = false

                animeWebViewClient.onRewardAdClosed()

                loadRewardAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                // Called when ad fails to show.
                Log.e("RewardAds", "Ad failed to show fullscreen content: ${adError.message}")
                rewardedAd = null
                isRewardAdLoaded = false

                // Unlike dismissal, a failed show starts no new load; the next showRewardedAd call
                // finds no ad and loads one.
                animeWebViewClient.onRewardAdClosed()
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("RewardAds", "Ad recorded an impression.")
            }

            override fun onAdShowedFullScreenContent() {
                // Ad showed fullscreen content.
                Log.d("RewardAds", "Ad showed fullscreen content.")
            }
        }
    }


    /**
     * Requests one rewarded ad with the ID from resources. On success the ad is kept and gets its
     * callback, but nothing displays it until showRewardedAd runs. On failure the fields are
     * cleared and no retry is scheduled.
     */
    private fun loadRewardAd() {
        val rewardId = getString(R.string.anime_reward_ad_id)
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(this, rewardId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d("RewardAds", "Ad failed to load: ${adError.message}")
                rewardedAd = null
                isRewardAdLoaded = false


            }

            override fun onAdLoaded(ad: RewardedAd) {
                Log.d("RewardAds", "Ad was loaded successfully.")
                rewardedAd = ad
                isRewardAdLoaded = true

                showRewardAd()
            }
        })
    }


    /**
     * Gets a session token by posting a login JSON whose username is the current time in
     * milliseconds, such as a body with ispremium false, operation login and username set to that
     * number. The call is asynchronous and returns at once.
     */
    private fun sendLoginRequest() {

        val client = AsyncHttpClient()

        // Add headers
        client.addHeader("Content-Type", "application/json")

        val timestamp = System.currentTimeMillis()

        val jsonParams = JSONObject().apply {
            put("ispremium", false)
            put("operation", "login")
            put("username", timestamp)
        }

        client.post(
            this,
            "https://api.example/jwtimage/verification2.php",
            StringEntity(jsonParams.toString()),
            "application/json",
            object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {
                    // The response carries the token, so only the status is logged
                    Log.d("WebUrl", "Response: $statusCode")

                    // A missing or empty token leaves any AnimeGeneratorToken stored earlier in
                    // place.
                    val token = response?.optString("token", "") ?: ""
                    if (token.isNotEmpty()) {
                        sharedPreferences.edit().putString("AnimeGeneratorToken", token).apply()
                    }
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    throwable: Throwable?,
                    errorResponse: JSONObject?
                ) {
                    // Failures are only logged: no retry is made and the stored token stays as it
                    // was.
                    Log.e("API_FAILURE", "Error: ${throwable?.message}")
                }
            }
        )
    }
    // Check if network is available; an error while checking counts as available
    fun isNetworkAvailable(): Boolean {


        // Reads whether the active network is connected; having no active network counts as
        // offline.
        return try {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    /**
     * Shows a confirmation dialog that back presses and outside taps cannot close, so only its two
     * buttons end it. onYesClicked runs only when the network is up at the moment of the tap;
     * offline, the tap does nothing and the dialog stays open for another try.
     */
    fun showSaveDialog(onYesClicked: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.poup_download_image, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.show()

        val yesButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val noButton = dialogView.findViewById<Button>(R.id.btn_no)

        yesButton.setOnClickListener {
            ActionTracker.track()
            if (isNetworkAvailable()) {
                dialog.dismiss()
                onYesClicked()
            }
        }

        noButton.setOnClickListener {
            try {
                ActionTracker.track()
                dialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Shown by checkGenerateLimit when a paid user has reached the daily cap; the action button
     * only dismisses it.
     */
    fun showLimitExceededDialog() {
        val dialogView = layoutInflater.inflate(R.layout.poup_limit_exceed, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.show()

        // WRAP_CONTENT plus a transparent window background lets the layout's own shape show
        // instead of the default dialog frame.
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val closeButton = dialogView.findViewById<LinearLayout>(R.id.buttonAction)
        closeButton.setOnClickListener {
            dialog.dismiss()
        }

    }

    /**
     * Uses the same retry pattern as showSaveDialog: the retry button closes the dialog and runs
     * onRetryClicked only once isNetworkAvailable reports a connection.
     */
    fun showNoNetworkDialog(onRetryClicked: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.poup_no_network, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.show()

        val retryButton = dialogView.findViewById<Button>(R.id.btn_yes)
        val noRetryButton = dialogView.findViewById<Button>(R.id.btn_no)

        retryButton.setOnClickListener {
            if (isNetworkAvailable()) {
                dialog.dismiss()
                onRetryClicked()
            }
        }

        noRetryButton.setOnClickListener {
            try {
                // With isPopupShown false, declining leaves the screen through finish().
                if (isPopupShown) {
                    dialog.dismiss()
                } else {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    /**
     * Shown to free users who have used their daily images; the dialog cannot be cancelled, so its
     * button, which leads to onboarding, is the only exit.
     */
    fun showPremiumDialog() {
        // Inflate the dialog layout
        val dialogView = layoutInflater.inflate(R.layout.anime_premium_dialog, null)

        // Set up the AlertDialog builder
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.show()

        // Set the dialog size to WRAP_CONTENT
        dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Get the action button
        val closeButton = dialogView.findViewById<LinearLayout>(R.id.buttonAction)

        // The action button closes the dialog and opens onboarding
        closeButton.setOnClickListener {
            openOnBoarding(dialog, this)
        }

    }

    /**
     * Dismisses the dialog before starting NewOnboardingActivity with the fromCardView extra.
     */
    private fun openOnBoarding(dialog: AlertDialog, activity: AnimeGeneratorActivity) {
        dialog.dismiss()
        val intent = Intent(activity, NewOnboardingActivity::class.java)
        intent.putExtra("fromCardView", "fromCardView")
        activity.startActivity(intent)
    }


    /**
     * Shows the held ad, and the reward listener runs onRewardEarned. With no ad ready it only
     * starts a load, and onAdLoaded does not display the ad, so the caller must ask again once
     * loading completes.
     */
    fun showRewardedAd() {

        rewardedAd?.let { ad ->
            ad.show(this) { rewardItem ->
                // Handle the reward.
                onRewardEarned(rewardItem)
            }
        } ?: run {
            Log.d("RewardAds", "The rewarded ad wasn't ready yet.")
            loadRewardAd()
        }
    }

    /**
     * Only logs the reward amount and type; it changes no state.
     */
    private fun onRewardEarned(rewardItem: RewardItem) {
        val rewardAmount = rewardItem.amount
        val rewardType = rewardItem.type
        Log.d("RewardAds", "User earned the reward: $rewardAmount $rewardType")

    }


    /**
     * Runs onGranted synchronously on the caller's thread when read and write access to images and
     * documents is already held. Otherwise it launches the permission request and returns without
     * calling onGranted. onPermissionResult does not run it again, so the caller's action is
     * dropped and must be repeated after access is granted.
     */
    private fun checkStoragePermission(onGranted: () -> Unit) {
        val access = PermissionHelper.Access.READ_AND_WRITE
        val mediaTypes = listOf(PermissionHelper.Media.Image, PermissionHelper.Media.Document)
        val scope = PermissionHelper.Scope.Self

        if (permissionHelper.hasAccess(access, mediaTypes, scope)) {
            onGranted() // All permissions granted
        } else {
            val permissionsList = PermissionHelper
                .getPermissions(access, mediaTypes, scope)
                .joinToString()
            println("permissionsList $permissionsList")

            permissionLauncher.launch(
                PermissionRequestContract.Input(
                    access = access,
                    media = mediaTypes,
                    scope = scope,
                ),
            )
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only a successful result for speechRequestCode; every other result, including a
        // cancelled recognition, goes straight to super.
        if (requestCode == speechRequestCode && resultCode == RESULT_OK) {
            val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first candidate in the recognizer's list is used; a null list gives an
            // empty string.
            val spokenText = results?.get(0) ?: ""
            // Quote the text so it is passed to the page as a string literal
            webView.loadUrl("javascript:feedText(${JSONObject.quote(spokenText)})")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Turns an image reference from the page into a URL that can be opened. Any string containing
     * anime_fav_image_ is treated as a file path, canonicalized, and accepted only if it lies
     * inside filesDir. For example, filesDir/anime_fav_image_1.png passes, while a path that
     * climbs out with .. resolves elsewhere and fails require with IllegalArgumentException. Every
     * other string must parse as an http or https URL: a file: or content: URL fails require, and
     * text without a scheme makes URL throw MalformedURLException.
     */
    private fun resolveImageUrl(url: String): URL {
        if (url.contains("anime_fav_image_")) {
            val file = File(url).canonicalFile
            val baseDir = filesDir.canonicalFile
            // The separator is appended so that a sibling directory whose name only starts with
            // the same text, such as files2, does not pass as filesDir.
            require(file.path.startsWith(baseDir.path + File.separator)) { "Image path outside app files" }
            return file.toURI().toURL()
        }
        val remoteUrl = URL(url)
        require(remoteUrl.protocol == "http" || remoteUrl.protocol == "https") { "Unsupported image URL" }
        return remoteUrl
    }

    /**
     * The result of delete is ignored, and a file that is already gone is skipped.
     */
    private fun deleteFavoriteFile(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Scans the stored paths in order using exact string equality; an empty array returns false.
     */
    private fun containsFavorite(favoritesArray: JSONArray, value: String): Boolean {
        for (i in 0 until favoritesArray.length()) {
            if (favoritesArray.getString(i) == value) {
                return true
            }
        }
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_anime_generator)

        sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)

        try {
            val bundle = Bundle()
            bundle.putString("language", getSharedPreferences(packageName, MODE_PRIVATE).getString("languageset", "en"))
            FirebaseAnalytics.getInstance(this).logEvent("AnimeGeneratorPageOpened", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The yyyyMMdd key changes once per calendar day in the device's time zone. A new key
        // resets DailyImageGenerateCount to 0, which makes the caps in checkGenerateLimit daily.
        // On the first run the stored date is empty, so the count also starts at 0.
        val currentDate = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        val lastSavedDate = sharedPreferences.getString("AnimeImageDate", "")

        if (currentDate != lastSavedDate) {
            sharedPreferences.edit().putInt("DailyImageGenerateCount", 0).apply()
            sharedPreferences.edit().putString("AnimeImageDate", currentDate).apply()
        }

        baseValues = AppRequestParams(this, null, null)


            // An ad is preloaded only when the device is online and the showAds preference is
            // true. Otherwise rewardedAd stays null until showRewardedAd loads one on demand.
            if (isNetworkAvailable() ) {

                if (sharedPreferences.getBoolean("showAds", false)) {
                    loadRewardAd()
                }

            }


        webView = findViewById(R.id.webView)

        val isFromFavorite = intent.getBooleanExtra("fromFavorites", false)

        // JavaScript and DOM storage serve the page, and file access lets the asset page load.
        // Universal access from file URLs stays off, and LOAD_NO_CACHE makes every load fetch
        // fresh content.
        webView.settings.apply {

            javaScriptEnabled = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccess = true
            domStorageEnabled = true
            blockNetworkLoads = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // The page reports favorite actions as an action name plus a payload, and both go to
        // updateFavorites.
        val onActionCallback: (String, String) -> Unit = { action, base64ImageString ->
            Log.d("Action", action)

            updateFavorites(action, base64ImageString)

        }

        // Share requests from the page go straight to onShareImageClicked.
        val onShareImageCallback: (String) -> Unit = { base64ImageString ->
            Log.d("shareImage", "base 64: $base64ImageString")

            onShareImageClicked(base64ImageString)
        }

        // The page reaches these callbacks through the window object AndroidBridge. The interface
        // is added before loadUrl so that it exists when the page's scripts run.
        webView.addJavascriptInterface(JavaScriptBridge(this,webView,onActionCallback,onShareImageCallback), "AndroidBridge")

        animeWebViewClient = AnimeWebViewClient(sharedPreferences,this)

        webView.webViewClient = animeWebViewClient

        // The asset page gets its settings as query parameters: the shared values from
        // getUrlParams, then fixed parameters, then the stored prefsPlan, which is empty when
        // unset.
        var resultUrl =  "file:///android_asset/ai-anime-art-web/anime-aiart-prompt.html" +
                "${baseValues.getUrlParams(this)}" +
                "&nameofapp=AI Anime Generator" +
                "&appname=ai.anime.art.generator" +
                "&g=woman" +
                "&stylesnum=3" +
                "&prefs=${sharedPreferences.getString("prefsPlan", "")}"



        if (isFromFavorite) {

            // When opened from favorites, the same parameters go to the favorites page instead.
            resultUrl =  "file:///android_asset/ai-anime-art-web/anime-aiart-favpage.html" +
                    "${baseValues.getUrlParams(this)}" +
                    "&nameofapp=AI Anime Generator" +
                    "&appname=ai.anime.art.generator" +
                    "&g=woman" +
                    "&stylesnum=3" +
                    "&prefs=${sharedPreferences.getString("prefsPlan", "")}"


            val favFilePathExtra = intent.getStringExtra("favFilePath")


            favFilePath = "$favFilePathExtra"

        }


        // Removes this parameter when getUrlParams or prefsPlan put it in the URL, since the fixed
        // parts already add a different appname.
        if (resultUrl.contains("&appname=learn.all.anime.drawing")) {
            resultUrl = resultUrl.replace("&appname=learn.all.anime.drawing","")
        }


        Log.d("WebUrl", resultUrl)


        // Started before the page loads; the token arrives asynchronously and is stored whenever
        // the response comes.
        sendLoginRequest()

        webView.loadUrl(resultUrl)

        // Back presses go to the page's goBack function, and this callback never calls finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                webView.loadUrl("javascript:goBack()")

            }
        })

    }

    /**
     * Starts the system recognizer in free-form mode, and the result comes back to
     * onActivityResult under speechRequestCode. startActivityForResult throws
     * ActivityNotFoundException when no app handles the intent.
     */
    fun startVoiceRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        }
        startActivityForResult(intent, speechRequestCode)
    }

    /**
     * Saves an image into the MediaStore image collection off the main thread. A MediaStore row is
     * inserted first, the image is fetched into a staging file in filesDir and copied into that
     * row, and then the staging file is removed. Any exception is caught, including a null insert
     * result reaching !!, and then the inserted row is deleted and no toast appears. When storage
     * access is missing, the block is skipped, saved stays false, and the user sees nothing.
     */
    fun onDownloadImageClicked(url: String) {

        lifecycleScope.launch(Dispatchers.IO) {
            // Set once the image is in MediaStore; the toast below reports only that.
            var saved = false
            // The entry inserted for this save, deleted again when the save fails.
            var insertedUri: Uri? = null
            try {

                checkStoragePermission {

                    val resolverWrapper = ContentResolverFileSystem(this@AnimeGeneratorActivity)
                    // Millisecond timestamp names keep two quick saves from colliding in filesDir.
                    val filename = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis()) + ".jpg"
                    // From Q onward the primary external volume is named explicitly; older
                    // releases use the aggregate VOLUME_EXTERNAL name.
                    val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY else MediaStore.VOLUME_EXTERNAL
                    val collection = MediaStore.Images.Media.getContentUri(volume)

                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    }
                    // The URI is recorded before toContentPath, so the catch block can remove the
                    // row even if a later step throws.
                    val collectionUri = contentResolver.insert(collection, values)?.also { insertedUri = it }?.toContentPath()

                    val file = File(filesDir, filename)
                    val fileUri = file.toOkioPath()

                    // Both branches go through resolveImageUrl, which chooses between a local
                    // favorite file and a remote http(s) URL, and either way the raw bytes are
                    // copied unchanged.
                    if (url.contains("anime_fav_image_")) {

                        val favUrl = resolveImageUrl(url)
                        favUrl.openStream().use { input ->

                            FileOutputStream(file).use { output ->
                                input.copyTo(output)
                            }
                        }
                    } else {
                        val remoteUrl = resolveImageUrl(url)
                        remoteUrl.openStream().use { input ->

                            FileOutputStream(file).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }

                    // collectionUri is null when insert fails, and !! turns that into an exception
                    // that the catch below handles.
                    resolverWrapper.copy(fileUri, collectionUri!!)
                    file.delete()
                    saved = true
                }

            } catch (e: Exception) {
                e.printStackTrace()
                insertedUri?.let { contentResolver.delete(it, null, null) }
            }
            // Runs after both success and failure.
            ActionTracker.track()
            // Toasts must be shown from the main thread.
            withContext(Dispatchers.Main) {
                if (saved) {
                    Toast.makeText(
                        this@AnimeGeneratorActivity,
                        getString(R.string.image_saved_successfully),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

        }
    }

    /**
     * Shares an image through the system chooser after also storing it in MediaStore. Unlike the
     * download path, the image is decoded and written out again as PNG. The staging file in
     * filesDir is kept, because the FileProvider URI given to the receiving app points at it.
     * Missing storage access skips everything, as in onDownloadImageClicked.
     */
    fun onShareImageClicked(url: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The entry inserted for this share, deleted again when the share fails.
            var insertedUri: Uri? = null
            try {


                checkStoragePermission {

                    val resolverWrapper = ContentResolverFileSystem(this@AnimeGeneratorActivity)

                    val filename = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis()) + ".jpg"
                    val volume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.VOLUME_EXTERNAL_PRIMARY else MediaStore.VOLUME_EXTERNAL
                    val collection = MediaStore.Images.Media.getContentUri(volume)

                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    }

                    val collectionUri = contentResolver.insert(collection, values)?.also { insertedUri = it }?.toContentPath()

                    val file = File(filesDir, filename)
                    val fileUri = file.toOkioPath()


                    val imageUrl = resolveImageUrl(url)
                    // A stream that cannot be decoded gives a null bitmap; it fails the share like
                    // a failed fetch, so no empty entry is left or shared.
                    val bitmap = checkNotNull(imageUrl.openStream().use { BitmapFactory.decodeStream(it) }) { "undecodable image" }

                    FileOutputStream(file).use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    }


                    resolverWrapper.copy(fileUri, collectionUri!!)
                    // Stored now: a later failure keeps the entry.
                    insertedUri = null

                    // The authority must match a provider declared in the manifest whose paths
                    // cover filesDir, or getUriForFile throws IllegalArgumentException, which the
                    // catch below handles.
                    val imageUri = FileProvider.getUriForFile(
                        this@AnimeGeneratorActivity,
                        "rstream.diy.papercrafts.my.package.name.provider",
                        File(filesDir, filename)
                    )

                    imageUri?.let {

                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            val shareMessage = "Crafted just for you!" + "\u2728\n" + " \n"+"https://play.google.com/store/apps/details?id=com.example.app"
                            putExtra(Intent.EXTRA_TEXT, shareMessage)
                            putExtra(Intent.EXTRA_STREAM, imageUri)
                            // FileProvider derives the type from the file extension, so the .jpg
                            // name gives image/jpeg.
                            type = contentResolver.getType(imageUri) // Set correct MIME type dynamically
                            // Lets the chosen app read the content URI without holding a storage
                            // permission.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        startActivity(Intent.createChooser(shareIntent, "Choose an app"))
                    }

                    // Reached only after a successful share; any exception before it skips it.
                    ActionTracker.track()
                }



            } catch (e: Exception) {
                e.printStackTrace()
                insertedUri?.let { contentResolver.delete(it, null, null) }
            }

        }
    }

    /**
     * Decides whether the page may regenerate an image. Holders of any of the four paid flags get
     * a cap of 50 per day, and everyone else gets AnimeImageGenerateCount, which defaults to 5.
     * For a free user with the default, counts 0 through 4 reload the page through reloadPage()
     * and log AnimeImageReGenerated, while a count of 5 opens the premium dialog. This method only
     * reads DailyImageGenerateCount and never raises it.
     */
    fun checkGenerateLimit(model: String, webView: WebView?) {

        if (sharedPreferences.getBoolean("purchased", false) || sharedPreferences.getBoolean("monthlySubscribed", false) || sharedPreferences.getBoolean("sixMonthSubscribed", false) || sharedPreferences.getBoolean("ConsumablePremiumFullApp", false)) {

            if (sharedPreferences.getInt("DailyImageGenerateCount", 0) >= 50) {
                showLimitExceededDialog()
            } else {

                // A null webView skips the reload, but the event is still logged.
                webView?.loadUrl("javascript:reloadPage()")

                try {
                    val bundle = Bundle()
                    bundle.putString("language", sharedPreferences.getString("languageset", "en"))
                    FirebaseAnalytics.getInstance(this).logEvent("AnimeImageReGenerated", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return

            }
        } else {

            val currentCount = sharedPreferences.getInt("DailyImageGenerateCount", 0)
            val maxRegenerateCount = sharedPreferences.getInt("AnimeImageGenerateCount", 5)

            if (currentCount >= maxRegenerateCount) {
                showPremiumDialog()
            } else {
                webView?.loadUrl("javascript:reloadPage()")
                try {
                    val bundle = Bundle()
                    bundle.putString("language", sharedPreferences.getString("languageset", "en"))
                    FirebaseAnalytics.getInstance(this).logEvent("AnimeImageReGenerated", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return

        }


    }

    /**
     * Keeps favorites as a JSON array of absolute image paths under animeImageFavorites in
     * SharedPreferences. A missing key starts from an empty array, and malformed stored JSON makes
     * the JSONArray constructor throw JSONException.
     */
    private fun updateFavorites(favoriteAction: String, base64Image: String) {
        val favoritesKey = "animeImageFavorites"
        val favoritesJson = sharedPreferences.getString(favoritesKey, "[]") // Default to empty JSON array
        val favoritesArray = JSONArray(favoritesJson)

        when (favoriteAction) {
            "fav" -> {
                // For fav the payload is Base64 image data, and the path of the newly written file
                // is what gets stored.
                val base64ImageItem = saveBase64Image(this, base64Image)
                if (!containsFavorite(favoritesArray, base64ImageItem)) {
                    favoritesArray.put(base64ImageItem)
                    sharedPreferences.edit().putString(favoritesKey, favoritesArray.toString()).apply()
                }
            }
            "remove-fav" -> {

                // For remove-fav the payload is a stored path, not image data. Every matching
                // entry is dropped and its file deleted: for example, ["/f/a.png", "/f/b.png"]
                // with "/f/a.png" becomes ["/f/b.png"] and a.png is removed from disk. A path that
                // is not in the list leaves it unchanged, but the list is still written back.
                val updatedArray = JSONArray()
                for (i in 0 until favoritesArray.length()) {
                    if(favoritesArray.getString(i) != base64Image)
                        updatedArray.put(favoritesArray.getString(i))
                    else {
                        val filePath = favoritesArray.getString(i)
                        deleteFavoriteFile(filePath)
                    }

                }

                sharedPreferences.edit().putString(favoritesKey, updatedArray.toString()).apply()
            }
            else -> return
        }
    }

}
