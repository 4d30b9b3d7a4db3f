/*
 * Shows an onboarding and premium-offer page in a WebView. On each launch it also refreshes the
 * store product IDs, prices, remote flags and content lists, which the page and the rest of the
 * app read back from the package-named preferences file. onCreate applies the saved language and
 * builds the page URL from preferences and intent extras. It then hands off to the language picker
 * or the splash screen, or loads the page and probes it every five seconds until the page defines
 * setSubscriptionDetails. Once it does, both trial prices are fetched and, when both have arrived,
 * sent to that function as JSON.
 */
package com.ixnonor.crafts.newOnboarding

import android.Manifest
import android.app.LocaleManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.loopj.android.http.AsyncHttpResponseHandler
import com.ixnonor.crafts.activity.SplashScreen
import com.ixnonor.crafts.fragment.lanugage.LanguageActivity
import com.ixnonor.crafts.onboarding_activity.AddOnPurchaseHelper
import com.ixnonor.crafts.onboarding_activity.GetPremiumHelper
import cz.msebera.android.httpclient.Header
import purchases.ArticlePurchaseHelper
import requestparams.AppRequestParams
import webclient.WebClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rstream.diy.papercrafts.R
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.roundToInt

class NewOnboardingActivity:AppCompatActivity() {

    /**
     * Assigned from the layout in onCreate. The price payload, the back handler, onPause and
     * onDestroy all reach the page through this field.
     */
    lateinit var webView: WebView
    /**
     * Supplies the HTTP client, the query-string suffixes appended to request URLs, and jsonStore.
     * It is built in onCreate before any fetch starts.
     */
    private lateinit var mbaseValues: AppRequestParams
    /**
     * The package-named preferences file that every setting, price and cached response in this
     * class goes through. Writes use apply, so later reads see them at once while the disk write
     * happens in the background.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Assigned near the end of onCreate. The permission-check methods use it, and results arrive
     * in onPermissionResult.
     */
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var newBuyPremium:BuyPremiumHelper
    private lateinit var getPremium:GetPremiumHelper
    /**
     * Nullable so that onDestroy can drop it after clearing its context and activity references.
     */
    private var addOnPurchaseHelper:AddOnPurchaseHelper?=null
    /**
     * Raw price strings from the trial-product listeners. postSubscriptionDetails only checks that
     * both are non-null; the text it parses is read back from preferences.
     */
    private var MonthPrice:String?=null
    private var SixMonthPrice:String?=null
    private var runnable: Runnable? = null
    /**
     * The full URL built in onCreate, kept for the back handler and the error-dialog retry. It
     * does not follow navigation inside the WebView.
     */
    private var pageUrl = ""
    /**
     * The link extra from the launching intent, forwarded to the splash screen when this activity
     * hands off to it.
     */
    private var deepLink = ""
    /**
     * When false, onPause never posts the offer notification. It is cleared on the offer-page
     * instance and before this activity starts another instance of itself.
     */
    private var offerNotificationOnPause:Boolean=true
    /**
     * This main-looper handler runs the probes for setSubscriptionDetails, 5 seconds apart.
     */
    private val mHandler = Handler(Looper.getMainLooper())



    /**
     * Requests the camera only when it is not yet granted. The answer arrives later in
     * onPermissionResult, so the logged text shows the state before asking. The lateinit launcher
     * is used here, so a call before onCreate has assigned it throws into the catch and does
     * nothing.
     */
    fun checkCameraPermission() {
        try {
            var cameraPermission = "no permission granted"
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            } else {
                cameraPermission = "permission granted"
            }
            Log.d("cameracheck", cameraPermission)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as checkCameraPermission, for audio recording.
     */
    fun checkMicrophonePermission() {
        try {
            var microphoneCheck = "no permission granted"
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                microphoneCheck = "permission granted"
            }
            Log.d("microphoneCheck", microphoneCheck)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks at most once per install. NotifyPermissionAsked is stored before the prompt launches,
     * so later calls do nothing even if the prompt was dismissed. Below Android 13 notifications
     * are not a runtime permission, so nothing is requested there.
     */
    fun requestNotificationPermission() {
        Log.d("notifycheck", "permission page")
        try {
            var notificationStatus = "no permission granted"
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (!sharedPreferences.getBoolean("NotifyPermissionAsked", false)) {
                        sharedPreferences.edit().putBoolean("NotifyPermissionAsked", true).apply()
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            } else {
                notificationStatus = "permission granted"
            }
            Log.d("notifycheck", notificationStatus)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts three asynchronous price lookups through getPremium, using the store IDs that
     * fetchPremiumIds saved or built-in IDs when none are stored. The callbacks write lifetime,
     * monthly and 6month. The two log lines run before any callback, so they show stored purchase
     * flags, not the results of these lookups.
     */
    fun checkSubscriptions() {
        try {
            val defaultSixMonthBase = "6month_premium_ios4"
            val defaultMonthlyBase = "monthly_premium_ios4"
            val defaultLifeTimeBase = "lifetime_iap_ios4"
            Log.d("articleLog", "checkSubscription")
            val lifeTimeBase = sharedPreferences.getString("lifeTime_premiumId", "lifetime_iap_ios4")

            getPremium.loadPrice(
                this,
                "lifetime",
                lifeTimeBase ?: defaultLifeTimeBase
            ) { paymentData -> saveLifetimePrice(this, paymentData) }

            val monthlyBase = sharedPreferences.getString("monthly_premiumId", "monthly_premium_ios4")
            getPremium.loadPrice(
                this,
                "monthly",
                monthlyBase ?: defaultMonthlyBase
            ) { price -> saveMonthlyPrice(this, price) }

            val sixMonthBase = sharedPreferences.getString("six_month_premiumId", "6month_premium_ios4")
            getPremium.loadPrice(
                this,
                "6month",
                sixMonthBase ?: defaultSixMonthBase
            ) { price -> saveSixMonthPrice(this, price) }

            Log.d(
                "purchasedListitem",
                "premium test: " + sharedPreferences.getBoolean("cookbookPremiumTest", false)
            )
            Log.d(
                "purchasedListitem",
                "premium six: " + sharedPreferences.getBoolean("sixMonthSubscribed", false)
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

   /**
    * Stores the lifetime price text as it arrives, without the splitting applied to the monthly
    * and six-month prices.
    */
   private fun saveLifetimePrice(newOnboardingActivity: NewOnboardingActivity, paymentData: String?) {
        try {
            newOnboardingActivity.sharedPreferences.edit()
                .putString("lifetime", paymentData)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from the monthly listener in loadSubscriptionPrices. Together with setSixMonthPrice,
     * a non-null value here lets postSubscriptionDetails proceed.
     */
    fun setMonthlyPrice(price: String?) {
        this.MonthPrice = price
    }

    fun setSixMonthPrice(price: String?) {
        this.SixMonthPrice = price
    }

    /**
     * split always returns at least one element, so the monthly value is always written. For
     * "4.99c;c1M", monthly becomes "4.99" and monthly_period becomes "1M". Without the separator
     * the whole text goes to monthly and monthly_period keeps its previous value.
     */
    private fun saveMonthlyPrice(newOnboardingActivity: NewOnboardingActivity, price: String) {
        // Price data arrives as "price c;c period"
        val list = price.split("c;c")

        try {
            if (list.isNotEmpty()) {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("monthly", list[0])
                    .apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (list.size > 1) {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("monthly_period", list[1])
                    .apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 6month_trial is rewritten on every call, to an empty string when there is no third part or
     * when writing fails. A trial from an earlier lookup therefore never lingers. For
     * "29.99c;c6M", the trial is "", the period "6M" and the price "29.99".
     */
    private fun saveSixMonthPrice(newOnboardingActivity: NewOnboardingActivity, price: String) {
        // Price data arrives as "price c;c period c;c trial"
        val list = price.split("c;c")
        try {
            if (list.isNotEmpty()) {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("6month", list[0])
                    .apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (list.size > 1) {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("6month_period", list[1])
                    .apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            if (list.size > 2) {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("6month_trial", list[2])
                    .apply()
            } else {
                newOnboardingActivity.sharedPreferences.edit()
                    .putString("6month_trial", "")
                    .apply()
            }
        } catch (e: Exception) {
            newOnboardingActivity.sharedPreferences.edit()
                .putString("6month_trial", "")
                .apply()
            e.printStackTrace()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun postSubscriptionDetails() {
        val monthlyPrice = this.MonthPrice
        val yearlyPrice = this.SixMonthPrice

        if (monthlyPrice != null && yearlyPrice != null) {
            // getString with an empty default yields either the stored text or "". Empty input
            // leads to empty price strings and a zero savings figure further down.
            val monthlyString = if (sharedPreferences.getString("monthlyData", "").toString().isNotEmpty()) {
                sharedPreferences.getString("monthlyData", "").toString()
            } else {
                ""
            }
            val yearlyString = if (sharedPreferences.getString("6monthData", "").toString().isNotEmpty()) {
                sharedPreferences.getString("6monthData", "").toString()
            } else {
                ""
            }

            Log.d("NewGetPremium", "monthlyString: $monthlyString , yearlyString $yearlyString")

            // The monthly text is split on b;b and carries the currency code in its second part,
            // while the six-month text is split on c;c. Only the monthly text decides the
            // currency.
            val pricesMonthly = monthlyString.split("b;b")
            val pricesYearly = yearlyString.split("c;c")

            val currencyCode = pricesMonthly.getOrNull(1) ?: ""
            // An unknown code comes back unchanged, so that code text is what gets stripped from
            // the prices and sent as the currency.
            val currencySymbol = currencySymbolFor(currencyCode)

            Log.d("NewGetPremium", "currency: $currencyCode , symbol $currencySymbol")

            val monthlyPriceStr = pricesMonthly.getOrNull(0)?.replace(currencySymbol, "")?.replace(",", "") ?: "0.00"
            val yearlyPriceStr = pricesYearly.getOrNull(0)?.replace(currencySymbol, "")?.replace(",", "") ?: "0.00"

            Log.d("NewGetPremium", "monthlyPriceStr $monthlyPriceStr , yearlyPriceStr: $yearlyPriceStr")

            // Stays 12 only when the six-month text has fewer than two parts.
            var mainDurationMonths = 12

            var trialDays = 0
            var trialUnitCount = 0

            // Trial period, given in weeks or days
            if (pricesYearly.size > 2) {
                // With three or more parts, the second part is the trial period. A W means weeks:
                // "P1W" keeps the digit 1 and gives 7 days. A D means days: "P3D" gives 3. A
                // period with neither letter leaves the trial at 0.
                val yearlyPeriod = pricesYearly[1]
                if (yearlyPeriod.contains("W")) {
                    trialUnitCount = yearlyPeriod.filter { it.isDigit() }.toIntOrNull() ?: 0
                    trialDays = trialUnitCount * 7
                } else if (yearlyPeriod.contains("D")) {
                    trialUnitCount = yearlyPeriod.filter { it.isDigit() }.toIntOrNull() ?: 0
                    trialDays = trialUnitCount
                }
            }

            // Length of the main plan in months
            var yearlyDuration = 0

            // The main period is the third part when a trial is present. yearlyDuration becomes a
            // month count for the savings maths: "P1Y" gives 1 × 12 = 12, and "P6M" gives 6.
            // mainDurationMonths is 12 for any period containing y in either case, and 6 for
            // anything else.
            if (pricesYearly.size > 2) {
                val yearlyPeriod = pricesYearly[2]
                yearlyDuration = yearlyPeriod
                    .filter { it.isDigit() }
                    .toIntOrNull() ?: 0
                mainDurationMonths = when {
                    yearlyPeriod.contains('y', ignoreCase = true) -> 12
                    else -> 6
                }
                if (yearlyPeriod.contains('y', ignoreCase = true)) {
                    yearlyDuration *= 12
                }
            }else if (pricesYearly.size == 2) {
                // Exactly two parts means there is no trial, so the second part is the main
                // period, read the same way.
                val yearlyPeriod = pricesYearly[1]
                yearlyDuration = yearlyPeriod
                    .filter { it.isDigit() }
                    .toIntOrNull() ?: 0
                mainDurationMonths = when {
                    yearlyPeriod.contains('y', ignoreCase = true) -> 12
                    else -> 6
                }
                if (yearlyPeriod.contains('y', ignoreCase = true)) {
                    yearlyDuration *= 12
                }
            }

            Log.d("NewGetPremium", "yearlyDuration $yearlyDuration")


            // Worked example: monthly 4.99 and plan price 29.99 over P1Y give totalMonthly 59.88.
            // Then (59.88 − 29.99) / 59.88 × 100 ≈ 49.9, which rounds to 50. The result is
            // negative when the plan costs more than the monthly equivalent. A zero duration or an
            // unparsable monthly price makes totalMonthly 0, which reports 0.
            val monthlyPriceFloat = monthlyPriceStr.toDoubleOrNull() ?: 0.0
            val yearlyPriceFloat = yearlyPriceStr.toDoubleOrNull() ?: 0.0
            val totalMonthly = monthlyPriceFloat * yearlyDuration

            val yearlySavingsPercentage = if (totalMonthly > 0) {
                ((totalMonthly - yearlyPriceFloat) / totalMonthly * 100)
                    .roundToInt()
            } else {
                0
            }

            // Every value goes in as a string, numbers included. The {{...}} pieces are literal
            // template text that nothing in this class fills in. The two SKUs are the same trial
            // IDs that loadSubscriptionPrices just priced.
            val jsonData = JSONObject().apply {
                put("monthlyPrice", monthlyPriceStr)
                put("yearlyPrice", yearlyPriceStr)

                if(mainDurationMonths==12){
                    put("mainDurationName", "year")
                    put("mainDurationMonthCount", "12")
                }else{
                    put("mainDurationName", "6mo")
                    put("mainDurationMonthCount", "6")
                }

                put("yearlySavingsPercentage", yearlySavingsPercentage.toString())
                put("currency", currencySymbol)
                put("trialDuration", trialDays.toString())
                put("trialDurationUnit", "day")
                put("reminderDay", "{{trialDuration}} - 1")
                put("billingStartDate", "today")
                put("formattedBillingDate", "today + {{trialDuration}} {{trialDurationUnit}}")
                put("subscriptionInfoMonthly", "{{trialDuration}} days free, then {{currency}}{{monthlyPrice}} per month")

                if(mainDurationMonths==12) {
                    put(
                        "subscriptionInfoYearly",
                        "{{trialDuration}} days free, then {{currency}}{{yearlyPrice}} per year"
                    )
                }else{
                    put(
                        "subscriptionInfoYearly",
                        "{{trialDuration}} days free, then {{currency}}{{yearlyPrice}} per 6 month"
                    )
                }

                put("monthlySku",  sharedPreferences.getString("monthlyTrialId","monthly_premium_ios4_3trial"))
                put("yearlySku", sharedPreferences.getString("annualTrialId","6month_premium_annually_ios4_3trial"))
            }

            // Queues the call onto the WebView's UI thread, where evaluateJavascript has to run,
            // whatever thread the price listener used.
            webView.post {
                triggerMiniPlanScreen(jsonData,this)
            }
        }
    }

    /**
     * The JSON text is wrapped in single quotes, so the page's function receives one string
     * argument rather than an object. Errors are only logged, and the page simply gets no details.
     */
    private fun triggerMiniPlanScreen(jsonData: JSONObject, newOnboardingActivity: NewOnboardingActivity) {
        try {
            val jsCall = "javascript:setSubscriptionDetails('$jsonData')"
            val jsCallnew = "sjavascript:setSubscriptionDetails($jsonData)"
            Log.d("NewGetPremium",jsCallnew)
            newOnboardingActivity.webView.evaluateJavascript(jsCall, null)
        } catch (e: Exception) {
            val errorMessage = e.message ?: ""
            Log.e("webviewurl", errorMessage)
            e.printStackTrace()
        }
    }

    /**
     * Looks up the upper-cased code, so "usd" gives "$". A code not in the table is returned as
     * passed: "XYZ" gives "XYZ". Several codes share a symbol ("$", "kr", "¥", "﷼"), so the symbol
     * alone cannot tell the currency apart.
     */
    fun currencySymbolFor(code: String): String {
        val currencySymbols = mapOf(
            "USD" to "$",
            "CAD" to "C$",
            "MXN" to "$",

            "EUR" to "€",
            "GBP" to "£",
            "CHF" to "₣",
            "SEK" to "kr",
            "NOK" to "kr",
            "DKK" to "kr",
            "PLN" to "zł",
            "CZK" to "Kč",
            "HUF" to "Ft",
            "RON" to "lei",
            "BGN" to "лв",
            "RUB" to "₽",
            "TRY" to "₺",

            "JPY" to "¥",
            "CNY" to "¥",
            "KRW" to "₩",
            "INR" to "₹",
            "IDR" to "Rp",
            "MYR" to "RM",
            "PHP" to "₱",
            "SGD" to "S$",
            "THB" to "฿",
            "VND" to "₫",
            "HKD" to "HK$",
            "TWD" to "NT$",

            "AUD" to "A$",
            "NZD" to "NZ$",

            "AED" to "د.إ",
            "SAR" to "﷼",
            "ILS" to "₪",
            "QAR" to "﷼",
            "BHD" to ".د.ب",
            "KWD" to "د.ك",

            "BRL" to "R$",
            "ARS" to "$",
            "COP" to "$",
            "CLP" to "$",
            "PEN" to "S/",

            "ZAR" to "R",
            "NGN" to "₦",
            "EGP" to "£",
            "KES" to "KSh",
            "MAD" to "د.م.",

            "XAU" to "XAU",
            "XAG" to "XAG",
            "XDR" to "XDR",

            "BTC" to "₿",
            "ETH" to "Ξ"
        )
        return currencySymbols[code.uppercase()] ?: code
    }

    /**
     * Prices the two trial products through newBuyPremium, using the trial IDs from
     * fetchPremiumIds or the built-in ones. Each listener stores its raw price in its field and in
     * preferences, then calls postSubscriptionDetails. The arrival order is unknown, so the first
     * arrival returns early and the second builds and sends the payload.
     */
    fun loadSubscriptionPrices() {
        newBuyPremium.loadPrice(
            this,
            "monthly",
            sharedPreferences.getString("monthlyTrialId", "monthly_premium_ios4_3trial") ?: "monthly_premium_ios4_3trial",
            object : BuyPremiumHelper.PriceListener {
                @Throws(IOException::class, JSONException::class)
                override fun onPrice(price: String) {
                    Log.d("NewGetPremium", "Price from monthly: $price")
                    setMonthlyPrice(price)
                    sharedPreferences.edit().putString("monthlyData", price).apply()
                    postSubscriptionDetails()

                }
            }
        )

        newBuyPremium.loadPrice(
            this,
            "6month",
            sharedPreferences.getString("annualTrialId", "6month_premium_annually_ios4_3trial") ?: "6month_premium_annually_ios4_3trial",
            object : BuyPremiumHelper.PriceListener {
                @Throws(IOException::class, JSONException::class)
                override fun onPrice(price: String) {
                    Log.d("NewGetPremium", "Price from 6month: $price")
                    setSixMonthPrice(price)
                    sharedPreferences.edit().putString("6monthData", price).apply()
                    postSubscriptionDetails()
                }
            }
        )

    }


    private fun onLeaveConfirmed(
        activity: NewOnboardingActivity,
        dialog: DialogInterface,
        which: Int,
    ) {
        activity.finish()
    }

    /**
     * Used by the back handler once the WebView has no history and pageUrl matches neither the
     * preferences nor the offer case. Yes finishes the activity; No has a null listener and only
     * dismisses.
     */
    private fun showExitDialog() {
        val onboardingActivity = this
        val builder = AlertDialog.Builder(onboardingActivity)
        builder.setTitle(
            onboardingActivity.resources.getString(
                R.string.exit
            )
        )
        builder.setMessage(onboardingActivity.resources.getString(R.string.sure_to_exit))
        builder.setPositiveButton(
            onboardingActivity.resources.getString(R.string.yes)
        ) { dialog, which -> onExitConfirmed(onboardingActivity, dialog, which) }
        builder.setNegativeButton(onboardingActivity.resources.getString(R.string.no), null)
        builder.show()
    }

    private fun onExitConfirmed(
        onboardingActivity: NewOnboardingActivity,
        dialog: DialogInterface,
        which: Int,
    ) {
        onboardingActivity.finish()
    }



    /**
     * Used by the back handler when pageUrl contains the offer-page URL. It has the same
     * finish-or-dismiss behaviour as the exit dialog, with different text.
     */
    private fun showLuckyDialog() {
        val onboardingActivity = this
        val builder = AlertDialog.Builder(onboardingActivity)
        builder.setTitle(
            onboardingActivity.resources.getString(
                R.string.lucky_alert_head
            )
        )
        builder.setMessage(onboardingActivity.resources.getString(R.string.lucky_alert_text))
        builder.setPositiveButton(
            onboardingActivity.resources.getString(R.string.yes)
        ) { dialog, which -> onLuckyConfirmed(onboardingActivity, dialog, which) }
        builder.setNegativeButton(onboardingActivity.resources.getString(R.string.no), null)
        builder.show()
    }

    private fun onLuckyConfirmed(
        activity: NewOnboardingActivity,
        dialog: DialogInterface,
        which: Int,
    ) {
        activity.finish()
    }

    /**
     * Posts a notification whose tap reopens this activity with showOfferPage set, then logs an
     * analytics event with the device language. Any failure is printed, and the notification is
     * skipped.
     */
    private fun showLuckyNotification(title:String,message:String,) {
        try {
            Log.d("OnboardingNotifications", "Showing notification:")
            Log.d("OnboardingNotifications", "Title: $title")
            Log.d("OnboardingNotifications", "Message: $message")

            val intent = Intent(this, NewOnboardingActivity::class.java)

            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing instance in the task
            // through onNewIntent instead of stacking a new one. Without one, onCreate reads
            // showOfferPage.
            intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("showOfferPage", true)
            // The fixed request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // replaces its extras on each post. FLAG_IMMUTABLE is the mutability choice that
            // Android 12 and later require.
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    100,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // From Android 8, a notification needs a channel. Creating one with an existing id
            // keeps that channel, so repeating this on every post does not add channels.
            val channelId = "2673"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(channelId , "Notification", NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(notificationChannel)
            }
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // PRIORITY_MAX only matters below Android 8; from then on, the channel's default
            // importance decides how the notification appears.
            val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notify_crown)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_MAX)

            // The fixed id 1 makes a new offer notification replace an earlier one instead of
            // adding another.
            notificationManager.notify(1, builder.build())

            try {
                val analBundle = Bundle()
                analBundle.putString("language", Locale.getDefault().language)
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
                mFirebaseAnalytics.logEvent("newNotificationShown", analBundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Stores the response, trimmed of leading and trailing spaces and control characters, as
     * festivalDatas. A failure or a null body leaves the previous value in place.
     */
    fun fetchFestivalData() {
        try {
            val url = "https://api.example/festival-api.php${mbaseValues.queryParams(this)}"
            Log.e("jsonfestival", "json from server $url")

            mbaseValues.httpClient().get(this, url, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?) {
                    try {
                        val response = responseBody?.toString(Charsets.UTF_8)
                        response?.let {
                            sharedPreferences.edit().putString("festivalDatas", response.trim { it <= ' ' }).apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the URL built in onCreate, not the page the WebView is showing now.
     */
    fun getCurrentUrl(): String {
        return pageUrl
    }

    /**
     * Caches the raw body in jsonStore under main, then stores one randomly chosen entry's
     * category as randomCategory. A body that is not a JSON array throws before anything is
     * stored.
     */
    fun fetchRandomCategory(url: String, signOut: Boolean?) {
        try {
            mbaseValues.httpClient().get(this, url, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    try {
                        val responseString = responseBody?.toString(Charsets.UTF_8)
                        val json = JSONArray(responseString)
                        mbaseValues.jsonStore.saveData(responseString, "main")
                        try {
                            val random = Random()
                            val size = json.length()
                            // An empty array makes nextInt(0) throw. The fallback then asks for
                            // index 0, which throws too, so randomCategory keeps its previous
                            // value.
                            val randomIndex = random.nextInt(size)
                            val category = json.getJSONObject(randomIndex).getString("category")
                            sharedPreferences.edit().putString("randomCategory", category).apply()


                        } catch (e: Exception) {
                            val category = json.getJSONObject(0).getString("category")
                            sharedPreferences.edit().putString("randomCategory", category).apply()


                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the raw body as OtherCategories on every success, replacing the old copy. onCreate
     * keeps fetching on each online launch until this value is non-empty.
     */
    fun fetchOtherCategories() {
        try {
            val url = "https://api.example/sub-section-console/get-sub-sections-api.php?appname=com.example.crafts${mbaseValues.urlParams(this)}"

            mbaseValues.httpClient().get(this, url, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    try {
                        val response = responseBody?.toString(Charsets.UTF_8)
                        sharedPreferences.edit().putString("OtherCategories", response).apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Keeps only the first successful response. Once ketoHomeStories is non-empty, later successes
     * are ignored, so the daily fetch in onCreate does not refresh it.
     */
    fun fetchHomeStories() {
        try {
            val url = "https://api.example/story-console/get-stories-api.php?page=home&type=home${mbaseValues.urlParams(this)}"
            Log.d("thepremiumval", "success here: $url")

            mbaseValues.httpClient().get(this, url, object : AsyncHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                    try {
                        val response = responseBody?.toString(Charsets.UTF_8)

                        val currentSettings = sharedPreferences.getString("ketoHomeStories","")
                        if(currentSettings == ""){
                            sharedPreferences.edit().putString("ketoHomeStories", response).apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Kept in a field so that onDestroy can clear the helper's references. Prices land in
     * removeAdsPrice and assistantPrice, using IDs stored by fetchPremiumIds or built-in defaults.
     */
    fun initAddOnPurchases() {
        addOnPurchaseHelper = AddOnPurchaseHelper(this, this, 1)

        addOnPurchaseHelper!!.loadPrice(this, "removeAds", sharedPreferences.getString("remove_ads_premiumId", "new_adsremove_iap_ios4")) { price ->
            saveRemoveAdsPrice(this, price)
        }

        addOnPurchaseHelper!!.loadPrice(this, "assistant", sharedPreferences.getString("assistant_premiumId", "assistant_premium_iap_ios4")) { price ->
            saveAssistantPrice(this, price)
        }
    }

    private fun saveRemoveAdsPrice(activity: NewOnboardingActivity, removeAdsPrice: String?) {
        try {
            activity.sharedPreferences.edit()
                .putString("removeAdsPrice", removeAdsPrice)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveAssistantPrice(activity: NewOnboardingActivity, assistantPrice: String?) {
        try {
            activity.sharedPreferences.edit().putString("assistantPrice", assistantPrice).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Loads the article product and the seven-day full-app product, each tagged with a label. The
     * helper is local, so this class keeps no reference to it.
     */
    fun initArticleAndFullAppPurchases() {
        try {
            val articleHelper = ArticlePurchaseHelper(this, this)

            articleHelper.loadProduct(sharedPreferences.getString("articles_premiumId", "article_premium_iap_ios4"), "articles")

            articleHelper.loadProduct(sharedPreferences.getString("fullAppConsumable_premiumId", "unlockappfull_7_iap_ios4"), "fullAppConsumable")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With a one-hour minimum interval, a fetch within an hour of the last one may be served from
     * cached values. The listener is bound to this activity, so the Tasks API drops it when the
     * activity stops, and a result that arrives later is not stored.
     */
    private fun fetchRemoteConfig() {
        try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings)

            firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    onRemoteConfigFetched(this, firebaseRemoteConfig, task)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies each remote value into preferences in its own try block, so one failing key does not
     * skip the rest. When the fetch fails nothing is written, and earlier values stay.
     */
    private fun onRemoteConfigFetched(
        activity: NewOnboardingActivity,
        firebaseRemoteConfig: FirebaseRemoteConfig,
        task: Task<Boolean>,
    ) {
        if (task.isSuccessful) {
            try {
                activity.sharedPreferences.edit().putBoolean(
                    "showSevenDayFullAppConsumable",
                    firebaseRemoteConfig.getBoolean("showSevenDayFullAppConsumable")
                ).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }


            try {
                val assistantUrl = firebaseRemoteConfig.getString("AiPageUrl")
                activity.sharedPreferences.edit().putString("AiPageUrl", assistantUrl).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                activity.sharedPreferences.edit().putBoolean(
                    "showHomeCardAnimation",
                    firebaseRemoteConfig.getBoolean("showHomeCardAnimation")
                ).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                Log.d(
                    "removePremiumCard",
                    firebaseRemoteConfig.getBoolean("removePremiumCard").toString()
                )
                activity.sharedPreferences.edit().putBoolean(
                    "removePremiumCard",
                    firebaseRemoteConfig.getBoolean("removePremiumCard")
                ).apply()
            } catch (e: Exception) {
                // Only removePremiumCard has a fallback: if reading or writing it throws, it is
                // stored as true.
                activity.sharedPreferences.edit().putBoolean(
                    "removePremiumCard",
                    true
                ).apply()
                Log.d("removePremiumCard", e.message ?: "Unknown error")
                e.printStackTrace()
            }

            try {
                activity.sharedPreferences.edit().putBoolean(
                    "showCommunity",
                    firebaseRemoteConfig.getBoolean("showCommunity")
                ).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // The remote number arrives as a Long and is narrowed with toInt before it is
                // stored.
                val countToGenerateAnimIntroScreen =
                    firebaseRemoteConfig.getLong("AnimeImageGenerateCount").toInt()
                activity.sharedPreferences.edit().putInt(
                    "AnimeImageGenerateCount",
                    countToGenerateAnimIntroScreen
                ).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }


            try {
                activity.sharedPreferences.edit().putBoolean(
                    "ShowRemoveAdsLaterButton",
                    firebaseRemoteConfig.getBoolean("ShowRemoveAdsLaterButton")
                ).apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val assistantUrl = firebaseRemoteConfig.getString("AssistantUrl")
                Log.d("remoteCon", "Config assistantUrl: $assistantUrl")
                activity.sharedPreferences.edit().putString("assistantUrl", assistantUrl).apply()
            } catch (e: Exception) {
                Log.d("remoteCon", "Config params error: ${e.message}")
                e.printStackTrace()
            }
        }
    }


    /**
     * Fetched at most once a date from onCreate. The request carries the version code and the
     * shared URL parameters.
     */
    private fun fetchPremiumIds() {
        val url =
            "https://content.example/app/grid.php?page=isLang&type=isLang&versionCode=${AppRequestParams.versionCode}${mbaseValues.urlParams(this)}&account=sampleaccount"

        mbaseValues.httpClient().get(this, url, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                try {
                    // A null body throws here. So does a body without a premiumIds object, in the
                    // next step. Either way nothing below is stored, not even the raw response.
                    val values = String(responseBody!!, Charsets.UTF_8)
                    Log.d("premiumidUrl", "values: $values")
                    val jsonObject = JSONObject(values)
                    val premiumIds = jsonObject.getJSONObject("premiumIds")


                    try {
                        if (values != "") {
                            sharedPreferences.edit().putString("premiumidJson", values).apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // onboarding and indtroductory must be exactly the string "true" to store
                        // true; any other text stores false. A missing key throws and keeps the
                        // old flag.
                        val skip = jsonObject.getString("onboarding") == "true"
                        sharedPreferences.edit().putBoolean("onboardingskip", skip).apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    try {
                        if (jsonObject.has("botName")) {
                            sharedPreferences.edit().putString("botName", jsonObject.getString("botName")).apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        val introductory = jsonObject.getString("indtroductory") == "true"
                        sharedPreferences.edit().putBoolean("introductoryshow", introductory).apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // Keys checked with has are optional. A missing one leaves its stored ID,
                        // and with it the default used by the price lookups, unchanged.
                        if (premiumIds.has("RemoveAds")) {
                            sharedPreferences.edit()
                                .putString("remove_ads_premiumId", premiumIds.getString("RemoveAds"))
                                .apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        if (premiumIds.has("assistant")) {
                            sharedPreferences.edit()
                                .putString("assistant_premiumId", premiumIds.getString("assistant"))
                                .apply()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // sixMonth, monthly and lifetime are read without a has check. A missing key
                    // throws inside its own try, and the previous ID stays.
                    try {
                        sharedPreferences.edit()
                            .putString("six_month_premiumId", premiumIds.getString("sixMonth"))
                            .apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        sharedPreferences.edit()
                            .putString("monthly_premiumId", premiumIds.getString("monthly"))
                            .apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        sharedPreferences.edit()
                            .putString("lifeTime_premiumId", premiumIds.getString("lifetime"))
                            .apply()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }


                    try {
                        if (premiumIds.has("article")) {
                            sharedPreferences.edit()
                                .putString("articles_premiumId", premiumIds.getString("article"))
                                .apply()
                        }
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }


                    try {
                        if (premiumIds.has("fullAppSevenDay")) {
                            sharedPreferences.edit()
                                .putString("fullAppConsumable_premiumId", premiumIds.getString("fullAppSevenDay"))
                                .apply()
                        }
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }



                    // The trial IDs feed loadSubscriptionPrices and the SKUs sent to the page. A
                    // missing key keeps the previously stored or built-in trial ID.
                    try {
                        sharedPreferences.edit()
                            .putString("monthlyTrialId", premiumIds.getString("monthlyTrial"))
                            .apply()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }

                    try {
                        sharedPreferences.edit()
                            .putString("annualTrialId", premiumIds.getString("annualTrial"))
                            .apply()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }

                    try {
                        // premiumIdsIntroductory is optional. When it is absent, all three intro
                        // IDs keep their old values.
                        val premiumIdsIntroductory = jsonObject.getJSONObject("premiumIdsIntroductory")

                        try {
                            sharedPreferences.edit().putString("six_month_premiumId_intro", premiumIdsIntroductory.getString("sixMonth")).apply()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            sharedPreferences.edit().putString("monthly_premiumId_intro", premiumIdsIntroductory.getString("monthly")).apply()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        try {
                            sharedPreferences.edit().putString("lifeTime_premiumId_intro", premiumIdsIntroductory.getString("lifetime")).apply()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    try {
                        // courseLangs stores just the supported-language array as JSON text.
                        if (jsonObject.has("coursesSupported")) {
                            Log.d("premiumidVals", "coursesSupported ${jsonObject.getJSONArray("coursesSupported")}")
                            sharedPreferences.edit().putString("courseLangs", jsonObject.getJSONArray("coursesSupported").toString()).apply()

                            // For the four listed package names, the whole response is also stored
                            // as appLanguages. Every occurrence of the text coursesSupported
                            // anywhere in the JSON is renamed to languages.
                            if (
                                packageName == "academy.learn.piano" ||
                                packageName == "learn.crafts.diy.arts" ||
                                packageName == "meditate.sleep.relax.app" ||
                                packageName == "animedrawing.tutorial.stepbystep"
                            ) {
                                val langJsonArray = jsonObject.toString()
                                if (langJsonArray.contains("coursesSupported")) {
                                    Log.d("premiumidVals", "langJsonArray: $langJsonArray")
                                    val lang = langJsonArray.replace("coursesSupported", "languages")
                                    sharedPreferences.edit().putString("appLanguages", lang).apply()
                                    val currentLangs = jsonObject.getJSONArray("coursesSupported")
                                    // multiplelanguages is only ever set to true here, never back
                                    // to false, so once set it stays on.
                                    if (currentLangs.length() > 1) {
                                        sharedPreferences.edit().putBoolean("multiplelanguages", true).apply()
                                    }
                                    Log.d("premiumidVals", "6 multiplelanguages: ${sharedPreferences.getBoolean("multiplelanguages", false)}")
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
            }
        })
    }


    /**
     * Asks the review API for a ReviewInfo and launches the flow only if that succeeds. The API
     * does not say whether a review was written, so completion only means the flow ended.
     */
    fun requestInAppReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        val request = reviewManager.requestReviewFlow()
        val activity = this
        request.addOnCompleteListener { task ->
            onReviewFlowRequested(reviewManager, activity, task)
        }
    }

    private fun onReviewFlowRequested(
        reviewManager: ReviewManager,
        activity: NewOnboardingActivity,
        request: Task<ReviewInfo>,
    ) {
        if (request.isSuccessful) {
            val reviewInfo = request.result
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { task ->
                onReviewFlowFinished(task)
            }
        } else {
            Log.d("deeplinkVal", "Failed to launch in-app review flow")
        }

    }

    private fun onReviewFlowFinished(it: Task<Void>) {
        Log.d("deeplinkVal", "Review flow has finished")
    }

    fun setAppLocale(context: Context, newLocale: Locale) {
        try {
            val resources = context.resources
            val configuration = resources.configuration
            val currentLocale = configuration.locales.get(0)

            // Only switch when the app still runs in English
            if (currentLocale != newLocale && currentLocale.language == Locale("en").language) {
                // Locale.setDefault also changes the default that later formatting uses, including
                // the date seeds and the consumable-date parse in onCreate.
                Locale.setDefault(newLocale)

                // From Android 13, the locale goes to the system LocaleManager as this app's
                // locale. Earlier versions update this context's Resources configuration in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val localeManager = context.getSystemService(Context.LOCALE_SERVICE) as? LocaleManager
                    localeManager?.applicationLocales = LocaleList(newLocale)
                } else {
                    val langConfig = Configuration(configuration)
                    langConfig.setLocales(LocaleList(newLocale))
                    resources.updateConfiguration(langConfig, resources.displayMetrics)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // The language is applied before super.onCreate and setContentView, so the layout and
            // later resource strings resolve in it. With no stored value the default is en, and no
            // switch happens.
            val preferences = getSharedPreferences(packageName, MODE_PRIVATE)
            val appLanguage = preferences.getString("languageset", "en")

            if (appLanguage != null) {
                val locale = Locale(appLanguage)


                if (appLanguage != "en") {
                    setAppLocale(this, locale)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_new_onboarding)

        // Edge-to-edge drawing puts content under the system bars. Padding the root by their
        // insets keeps the WebView clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Read before the returning-user branches below, which forward it to the splash screen.
        try {
            if (intent.hasExtra("link")) {
                deepLink = intent.getStringExtra("link").toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Everything after this point needs the preferences and helpers assigned here.
        // initAddOnPurchases and WebClient both use them.
        sharedPreferences = getSharedPreferences(packageName, MODE_PRIVATE)
        mbaseValues = AppRequestParams(this, null, null)
        newBuyPremium= BuyPremiumHelper(this,sharedPreferences)
        getPremium= GetPremiumHelper(this,this)

        // Add-on prices are only requested when online. Offline, the previously stored prices
        // stay.
        if (isNetworkAvailable(this)) {
            initAddOnPurchases()
        }


        webView = findViewById(R.id.onboardingWebview)

        val webSettings = webView.settings
        // JavaScript is required for the setSubscriptionDetails probe and for the call that sends
        // prices. Wide viewport with overview mode fits the page to the screen width.
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.allowFileAccess = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The client shares this activity's preferences and its getPremium helper.
        val client = WebClient(this, this, sharedPreferences, getPremium)
        webView.webViewClient = client

        // The stored onboarding URL takes precedence over the built-in default. OfferPageOpen
        // swaps in the offer-page URL instead.
        var premiumScreenURL = sharedPreferences.getString("newOnboardingURL", "https://onboarding.example/onboarding").toString()

        val showOfferPage = intent.getBooleanExtra("showOfferPage",false)
        val offerPageOpen = intent.getBooleanExtra("OfferPageOpen",false)
        Log.d("intentCheck", "showOfferPage : $showOfferPage , offerPageOpen: $offerPageOpen")
        // This extra is set on the relaunch from the offer notification, so the offer page loads
        // instead. offerNotificationOnPause is cleared so that leaving the page posts no
        // notification.
        if(offerPageOpen){
            offerNotificationOnPause=false
            premiumScreenURL = sharedPreferences.getString("luckyPremiumURL","https://onboarding.example/premium").toString()
        }

        // The shared query parameters are appended first. The change-preferences flag and the
        // prefs plan are then added after them with &.
        premiumScreenURL += mbaseValues.queryParams(this)
        try {
            val openPage = intent.getStringExtra("openPage")
            if(openPage== "changePref"){
                premiumScreenURL += "&opened-from-change-preferences=true"
            }

            if(sharedPreferences.getString("prefsPlan","")!=""){
                premiumScreenURL+="&prefs="
                premiumScreenURL+=sharedPreferences.getString("prefsPlan","")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // pageUrl keeps this final URL for the back handler and the error-dialog retry.
        pageUrl = premiumScreenURL
        Log.d("NewGetPremium","sharedpref val: "+sharedPreferences.getString("newOnboardingURL","haha"))

        // notLangLoaded defaults to true, so the very first launch takes this branch: the flag is
        // cleared, the language picker starts in a fresh task, and this activity finishes.
        // finish() does not end onCreate, so the consumable check, daily fetches, launcher
        // registration and back callback still run on that launch.
        val notFirstTime = sharedPreferences.getBoolean("notLangLoaded", true)
        if (notFirstTime) {
            sharedPreferences.edit().putBoolean("notLangLoaded", false).apply()
            val languagePicker = Intent(this, LanguageActivity::class.java)
            languagePicker.putExtra("fromOnBoarding", true)
            languagePicker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(languagePicker)
            finish()
        } else {
            // Subscription prices are refreshed on every later launch while online, before the
            // branch below decides whether to show the page.
            if(isNetworkAvailable(this)){
                checkSubscriptions()
            }
            val isAppOpened = sharedPreferences.getBoolean("appOpened", false)

            // A returning user goes straight to the splash screen, carrying any deep link, unless
            // the page was opened to change preferences. NEW_TASK with CLEAR_TASK starts the
            // splash screen in a fresh task; this branch does not call finish itself.
            if (isAppOpened && !premiumScreenURL.contains("&opened-from-change-preferences=true")) {
                Log.d("articleLog", "page before loading 1")
                val refresh = Intent(this, SplashScreen::class.java)
                refresh.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                try {
                    if(deepLink.isNotEmpty()){
                        refresh.putExtra("link", deepLink)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                startActivity(refresh)
            } else if (isAppOpened && premiumScreenURL.contains("&opened-from-change-preferences=true")) {
                Log.d("articleLog", "page before loading 2")
                val isOnline = isNetworkAvailable(this)

                if (!isOnline) {
                    Log.d("OnlineCheck", "phone is offline")
                    // The dialog's Retry reloads this URL and restarts the probe; Cancel finishes
                    // the activity.
                    val noConnectionDialog = createNoConnectionDialog(this, premiumScreenURL, webView)
                    noConnectionDialog?.show()
                } else {
                    Log.d("OnlineCheck", "phone is online")
                    webView.loadUrl(premiumScreenURL)

                    waitForSubscriptionFunction(webView,premiumScreenURL)
                }
            } else {
                Log.d(
                    "NewGetPremium",
                    "before is online: " + isNetworkAvailable(this)
                )

                if (sharedPreferences.getBoolean("appOpened", false)) {
                    Log.d("articleLog", "page before loading 3")
                    val refresh = Intent(this, SplashScreen::class.java)
                    refresh.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    try {
                        if(deepLink.isNotEmpty()){
                            refresh.putExtra("link", deepLink)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    startActivity(refresh)
                    finish()
                } else {
                    // The first-run path: load the onboarding page when online, or show the retry
                    // dialog. Both routes end by starting the setSubscriptionDetails probe.
                    Log.d("articleLog", "page before loading 4")
                    val isOnline = isNetworkAvailable(this)

                    if (!isOnline) {
                        Log.d("OnlineCheck", "phone is offline")
                        val noConnectionDialog = createNoConnectionDialog(this, premiumScreenURL, webView)
                        noConnectionDialog?.show()
                    } else {
                        Log.d("OnlineCheck", "phone is online")
                        webView.loadUrl(premiumScreenURL)

                        waitForSubscriptionFunction(webView,premiumScreenURL)
                    }
                }
            }
        }

        try {
            val _fullAppConsumablePurchaseDate =
                sharedPreferences.getString("fullAppConsumablePurchaseDate", "") ?: ""

            // daysDiff counts whole days by integer division. Six days and 23 hours after purchase
            // gives 6, which is below 7, so premium stays on. At seven days it gives 7, and both
            // flags are written false. A string that does not match the pattern makes parse throw,
            // and neither flag is written.
            if (_fullAppConsumablePurchaseDate.isNotEmpty()) {
                val currentTime = System.currentTimeMillis()
                val specificDateTime =
                    SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.getDefault()
                    ).parse(
                        _fullAppConsumablePurchaseDate
                    )
                val timeDiff = currentTime - (specificDateTime?.time ?: 0)
                val daysDiff = timeDiff / (1000 * 60 * 60 * 24)
                // The consumable unlocks the full app for seven days
                val showPremiumForFullApp = daysDiff < 7

                sharedPreferences.edit().putBoolean("ConsumablePremiumFullApp", showPremiumForFullApp).apply()
                sharedPreferences.edit().putBoolean("premiumapp", showPremiumForFullApp).apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Each fetch runs at most once a day, keyed by the date seed
        try {
            // The seed is the current date, formatted with the default locale. Each fetch compares
            // its own stored seed to it by string equality, so a new date, or different month
            // wording under another locale, triggers the fetch again.
            val calendar = Calendar.getInstance()
            val time = calendar.time
            val simpleDateFormat = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
            val currentDateseed = simpleDateFormat.format(time)

            val PremiumDateSeed = sharedPreferences.getString("PremiumIdSeed", "")
            if (PremiumDateSeed != currentDateseed && isNetworkAvailable(this)) {
                // The seed is saved before the request starts, so a request that fails is not
                // repeated until the date changes. The same holds for every seed below.
                sharedPreferences.edit().putString("PremiumIdSeed", currentDateseed).apply()
                fetchPremiumIds()
            }

            val removeCardSeed = sharedPreferences.getString("remoteRemoveCardSeed", "")
            if (removeCardSeed != currentDateseed && isNetworkAvailable(this)) {
                sharedPreferences.edit().putString("remoteRemoveCardSeed", currentDateseed).apply()
                fetchRemoteConfig()
            }

            val homeSeed = sharedPreferences.getString("HomeUrlSeed", "")
            if (homeSeed != currentDateseed && isNetworkAvailable(this)) {
                sharedPreferences.edit().putString("HomeUrlSeed", currentDateseed).apply()
                val homeUrl = getString(R.string.homeurl)
                try {
                    fetchRandomCategory("$homeUrl?versionCode=${AppRequestParams.versionCode}${mbaseValues.urlParams(this)}", false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val otherCategories = sharedPreferences.getString("OtherCategories", "")
            // If OtherCategories is empty and the device is online, the else branch fetches on
            // every launch without touching otherCatSeed, until a response is stored. If it is
            // empty and offline, the inner check needs the network, so nothing happens. Once a
            // value is stored, there is at most one refresh per date.
            if (otherCategories != "" || !isNetworkAvailable(this)) {
                val otherCatSeed = sharedPreferences.getString("otherCatSeed", "")
                if (otherCatSeed != currentDateseed && isNetworkAvailable(this)) {
                    sharedPreferences.edit().putString("otherCatSeed", currentDateseed).apply()
                    fetchOtherCategories()
                }
            } else {
                fetchOtherCategories()
            }

            val festivalDatas = sharedPreferences.getString("festivalDatas", "")
            // Follows the same rule as OtherCategories, using festivalDatas and FestivalSeed.
            if (festivalDatas != "" || !isNetworkAvailable(this)) {
                val festivalSeed = sharedPreferences.getString("FestivalSeed", "")
                if (festivalSeed != currentDateseed && isNetworkAvailable(this)) {
                    sharedPreferences.edit().putString("FestivalSeed", currentDateseed).apply()
                    fetchFestivalData()
                }
            } else {
                fetchFestivalData()
            }

            val storiesSeed = sharedPreferences.getString("StoriesSeed", "")
            // Runs at most once a date, but fetchHomeStories only stores a response while none is
            // stored yet.
            if (storiesSeed != currentDateseed && isNetworkAvailable(this)) {
                sharedPreferences.edit().putString("StoriesSeed", currentDateseed).apply()
                fetchHomeStories()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Logged on every onCreate with the saved language, including a first launch that has
            // already called finish.
            val analBundle = Bundle()
            analBundle.putString("language", getSharedPreferences(this.packageName, MODE_PRIVATE).getString("languageset", "en"))
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            mFirebaseAnalytics.logEvent("onboardingActivityCalled", analBundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {
            if(isNetworkAvailable(this)){
                initArticleAndFullAppPurchases()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



        // Registration has to happen before the activity starts, and onCreate satisfies that.
        // Results only reach onPermissionResult.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean -> onPermissionResult(isGranted) }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back first walks the WebView history. Only when none is left is a dialog chosen,
                // based on pageUrl rather than the page now shown: the change-preferences flag
                // gives the leave dialog, the offer URL gives the lucky dialog, and anything else
                // gives the exit dialog.
                override fun handleOnBackPressed() {
                    Log.d("backPress","back press check : "+ webView.canGoBack())
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        if (getCurrentUrl().isNotEmpty() && getCurrentUrl().contains("opened-from-change-preferences=true")) {
                            showLeaveDialog()
                        } else {
                            if (getCurrentUrl().isNotEmpty()) {
                                // On the offer-page instance, pageUrl was built from
                                // luckyPremiumURL, so it contains that URL.
                                if (getCurrentUrl().contains(sharedPreferences.getString("luckyPremiumURL","https://onboarding.example/premium").toString())) {
                                    showLuckyDialog()
                                    return
                                }
                            }
                            showExitDialog()
                        }
                    }
                }
            })

        // Starting a second instance pauses this one. offerNotificationOnPause is cleared first so
        // that this instance's onPause does not post the offer notification. This instance is not
        // finished and stays below the offer page.
        if(showOfferPage){
            offerNotificationOnPause=false
            val refresh = Intent(this, NewOnboardingActivity::class.java)
            refresh.putExtra("OfferPageOpen",true)
            startActivity(refresh)
        }

    }


    /**
     * Only logs the answer; nothing is stored or retried.
     */
    private fun onPermissionResult(result: Boolean) {
        val notificationCheck = if (result) "permission granted" else "permission denied"
        Log.d("notifycheck", notificationCheck)
    }

    /**
     * Runs on every pause, including when this activity starts another. The offer notification is
     * posted only when every condition checked below holds.
     */
    override fun onPause() {
       super.onPause()
        val savedOnboardingURL = sharedPreferences.getString("newOnboardingURL", "https://onboarding.example/onboarding").toString()
        // webView.url is the page actually showing, unlike pageUrl. It is null before any load and
        // is then read as an empty string.
        val premiumWebUrl = webView.url ?: ""


        val isNotificationEnabled = sharedPreferences.getBoolean("notification", true)
        val showDismissNotify = sharedPreferences.getBoolean("showDismissNotify", true)

        val isNotificationPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                false
            } else {
                true
            }
        } else {
            true
        }

        // Any purchase flag, subscription flag or an active seven-day consumable counts as
        // premium, and premium users get no offer notification.
        val isPremiumUserOrTrial = sharedPreferences.getBoolean("purchased", false)
            ||  sharedPreferences.getBoolean("monthlySubscribed", false)
            ||  sharedPreferences.getBoolean("sixMonthSubscribed", false)
            ||  sharedPreferences.getBoolean("ConsumablePremiumFullApp", false)


        // Requirements: no premium, notifications on in the app's own setting and allowed by the
        // system, dismiss notifications allowed, this instance not the offer page, and the showing
        // URL containing the stored onboarding URL without the change-preferences flag.
        if (
            !isPremiumUserOrTrial
            && isNotificationEnabled
            && isNotificationPermissionGranted
            && showDismissNotify
            && offerNotificationOnPause
            && premiumWebUrl.contains(savedOnboardingURL)
            && !premiumWebUrl.contains("opened-from-change-preferences=true")
        ) {

            // One of four titles is picked at random on each post; the body text is fixed.
            val luckyTitle=listOf(
                resources.getString(R.string.lucky_notify_head_one),
                resources.getString(R.string.lucky_notify_head_two),
                resources.getString(R.string.lucky_notify_head_three),
                resources.getString(R.string.lucky_notify_head_four)
            ).random()
            val luckyBody=resources.getString(R.string.lucky_notify_text)

            showLuckyNotification(
                luckyTitle,
                luckyBody,
            )
        }
    }

    fun showErrorDialog() {
        try {
            val builder = AlertDialog.Builder(this)
                .setTitle(
                    resources.getString(R.string.something_went_wrong)
                )
                .setMessage(resources.getString(R.string.try_again_later))
                .setPositiveButton(resources.getString(R.string.retry), null)
            val dialog = builder.create()
            val activity = this
            // getButton returns the button only once the dialog is showing, so the click listener
            // is attached in the show callback.
            dialog.setOnShowListener { dialog1 -> onErrorDialogShown(dialog, activity, dialog1) }
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onErrorDialogShown(
        dialog: AlertDialog,
        activity: NewOnboardingActivity,
        dialogInterface: DialogInterface,
    ) {
        // Setting the button's own click listener replaces the dialog's built-in dismiss-on-click,
        // so onErrorRetryClicked dismisses explicitly.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener { view -> onErrorRetryClicked(dialog, activity, view) }
    }

    private fun onErrorRetryClicked(
        dialog: AlertDialog,
        activity: NewOnboardingActivity,
        view: View,
    ) {
        // Retry reloads pageUrl when online. Unlike the no-connection retry, it does not restart
        // the setSubscriptionDetails probe.
        dialog.dismiss()
        if (activity.isNetworkAvailable(activity)) {
            Log.d("OnlineCheck", "phone is online")
            activity.webView.loadUrl(activity.pageUrl)
        } else {
            Log.d("OnlineCheck", "phone is offline")
            val noConnectionDialog = activity.createNoConnectionDialog(activity, activity.pageUrl, activity.webView)
            noConnectionDialog?.show()
        }
    }

    /**
     * Used by the back handler when pageUrl carries the change-preferences flag. Yes finishes the
     * activity; No only dismisses.
     */
    private fun showLeaveDialog() {
        val onboardingActivity = this
        val builder = AlertDialog.Builder(onboardingActivity)
        builder.setTitle(resources.getString(R.string.incomplete_progress))
        builder.setMessage(resources.getString(R.string.do_you_want_to_leave_without_finishing))
        builder.setPositiveButton(
            resources.getString(
                R.string.yes
            )
        ) { dialog, which -> onLeaveConfirmed(onboardingActivity, dialog, which) }
        builder.setNegativeButton(resources.getString(R.string.no), null)
        builder.show()
    }

    /**
     * Reached when the offer notification's CLEAR_TOP and SINGLE_TOP intent finds an existing
     * instance. Whatever the extras, a new instance starts with OfferPageOpen and loads the offer
     * page. showOfferPage is only logged, and clearing the flag stops this instance's coming pause
     * from posting again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val showOfferPage = intent.getBooleanExtra("showOfferPage",false)
       Log.d("intentCheck", "showOfferPage : $showOfferPage")
        offerNotificationOnPause=false
        val refresh = Intent(this, NewOnboardingActivity::class.java)
        refresh.putExtra("OfferPageOpen",true)
        startActivity(refresh)
    }


    /**
     * The helper's context and activity references are nulled before the field is dropped, so it
     * no longer points at this activity.
     */
    override fun onDestroy() {
        try {
            if (addOnPurchaseHelper != null) {
                addOnPurchaseHelper!!.context = null
                addOnPurchaseHelper!!.activity = null
                addOnPurchaseHelper = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }




        try {
            // Stops any load in progress, then releases the WebView before the activity itself is
            // torn down.
            webView.stopLoading()
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        super.onDestroy()
    }


    /**
     * Returns the dialog unshown, so callers choose when to show it; callers handle a null result
     * with ?.show(). The dialog is not cancelable, so back presses and outside taps cannot dismiss
     * it, and the user must pick Retry or Cancel.
     */
    private fun createNoConnectionDialog(context: Context, url: String, webView: WebView): AlertDialog? {
        var dialog: AlertDialog? = null
        try {
            val activity = this
            dialog = AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(context.getString(R.string.no_connection))
                .setMessage(context.getString(R.string.no_internet))
                .setPositiveButton(context.getString(R.string.retry)) { dialogInterface, i ->
                    onNoConnectionRetry(activity, context, webView, url, dialogInterface, i)
                }
                .setNegativeButton(context.getString(R.string.cancel)) { dialogInterface, i ->
                    onNoConnectionCancel(activity, dialogInterface, i)
                }
                .create()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dialog
    }

    private fun onNoConnectionRetry(
        activity: NewOnboardingActivity,
        context: Context,
        webView: WebView,
        url: String,
        dialogInterface: DialogInterface,
        i: Int,
    ) {
        // Retry checks the network again. Online, it reloads the URL and restarts the probe. Still
        // offline, it builds and shows a fresh dialog, so retrying can repeat as long as the
        // device stays offline.
        try {
            if (activity.isNetworkAvailable(context)) {
                webView.loadUrl(url)
                activity.waitForSubscriptionFunction(webView,url)
            } else {
                val noConnectionDialog = activity.createNoConnectionDialog(
                    context,
                    url,
                    webView
                )
                noConnectionDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onNoConnectionCancel(
        activity: NewOnboardingActivity,
        dialogInterface: DialogInterface,
        i: Int
    ) {
        try {
            // Cancel closes this activity, so no page is shown.
            activity.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        // Starts as true, so any exception leaves the device reported as online.
        var isAvailable = true
        try {
            val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // On Android 10 and later, the active network must carry the INTERNET capability,
            // which means it claims internet access, not that access was verified. Older versions
            // use the connected-or-connecting state of NetworkInfo.
            isAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val network = connectivityManager.activeNetwork
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo != null && networkInfo.isConnectedOrConnecting
            }
        } catch (e: Exception) {
            // A failed check counts as online
        }
        return isAvailable
    }

    /**
     * Asks the page whether setSubscriptionDetails is a function and reports back through
     * window.android.onResult, the interface added in waitForSubscriptionFunction. If the page has
     * no such interface, the script fails, no answer comes back, and no further probe is queued.
     */
    private fun checkSubscriptionFunction(webView: WebView) {
        val jsCheck = """
            javascript:(function() {
                var exists = typeof setSubscriptionDetails === 'function';
                window.android.onResult(exists);
            })();
        """.trimIndent()
        webView.evaluateJavascript(jsCheck, null)
    }



    // Polls the page until it defines setSubscriptionDetails, then sends the prices
    private fun waitForSubscriptionFunction(webView:WebView,url: String) {
        // Registered under the name android, which the probe script calls. Each call to this
        // method registers a fresh object under that name, replacing the previous one.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onResult(exists: Boolean) {
                if (exists) {
                    Log.d("NewGetPremium","Function 'setSubscriptionDetails' exists!")
                    if(isNetworkAvailable(this@NewOnboardingActivity)){
                        // Prices are only requested once the page can receive them. The payload is
                        // then delivered through postSubscriptionDetails.
                        loadSubscriptionPrices()
                    }else{
                        val netAlert = createNoConnectionDialog(this@NewOnboardingActivity,url,webView)
                        netAlert?.show()
                    }
                    // Cancels any probe still queued, so no further probe runs once the function
                    // has been found.
                    runnable?.let { mHandler.removeCallbacks(it) }
                } else {
                    Log.d("NewGetPremium","Function 'setSubscriptionDetails' does not exist! Checking again in 5 seconds...")
                    // If the function is not there yet, the same runnable is queued again. Probing
                    // repeats every five seconds for as long as the page keeps answering false.
                    runnable?.let { mHandler.postDelayed(it, 5000) }
                }
            }
        }, "android")

        // Kept in the shared field so that onResult can re-queue or cancel this same runnable. A
        // later call to this method replaces it.
        runnable = Runnable { checkSubscriptionFunction(webView) }
        // loadUrl only starts the load, so the first probe waits as long as a re-check does: run at
        // once, it would reach the blank page, which has no bridge and so never answers.
        mHandler.postDelayed(runnable!!, 5000)
    }
}
