/*
 * Periodic worker that posts onboarding notifications scheduled by day since install and by time
 * of day. doWork reads a JSON list stored in shared preferences under "notificationListData" and
 * works out the install day number dateVal from "appInstalledDate". Each entry whose scheduled_day
 * equals dateVal and whose scheduled_time lies within 25 minutes of now has its title, message and
 * type passed to showNotification. Premium entries are shown only to users with none of the
 * purchase or subscription flags set. All posting also depends on the "notification" preference
 * and the notification permission.
 */
package com.ixnonor.crafts.work_manager;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixnonor.crafts.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rstream.diy.papercrafts.R;

public class OnboardingNotifications extends Worker {


    public OnboardingNotifications(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds and posts one notification on channel "18475", then logs an analytics event; failures
     * are caught here, so doWork never sees them.
     */
    private void showNotification(Context context, String title, String message, String type) {
        try {
            Log.d("OnboardingNotifications", "Showing notification:");
            Log.d("OnboardingNotifications", "Title: " + title);
            Log.d("OnboardingNotifications", "Message: " + message);
            Log.d("OnboardingNotifications", "Type: " + type);

            NotificationManager notificationManager;

            Intent notificationIntent = new Intent(context, MainActivity.class);
            // This check is case-sensitive while the icon choice below ignores case, so a type of
            // "Premium" gets the crown icon but no fromCardView extra.
            if (type.equals("premium")) {
                notificationIntent.putExtra("fromCardView", "fromCardNotifyPremium");
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 100 and FLAG_UPDATE_CURRENT, a later notification's intent extras
            // replace those of an earlier pending intent for MainActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("18475", "Notification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    null;

            int drawIcon = (type.equalsIgnoreCase("premium"))?R.drawable.notify_crown:R.drawable.notify_bulb;

            // PRIORITY_MAX only counts before Android O; from O on, the channel's
            // IMPORTANCE_DEFAULT decides.
            notificationBuilder = new NotificationCompat.Builder(context, "18475")
            .setSmallIcon(drawIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText( message))
            .setAutoCancel(true)
            .setSound(sound)
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_MAX);

            // Id 1 is fixed, so each matching entry replaces the one posted before it; the streak
            // worker uses the same id.
            notificationManager.notify(1, notificationBuilder.build());

            // With its own catch, an analytics failure is only printed, after the notification has
            // already been posted.
            try {
                // on below line we are getting our analytics from FirebaseAnalytics.
                FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("language", String.valueOf(Locale.getDefault().getLanguage()));
                mFirebaseAnalytics.logEvent("newNotificationShown", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    @Override
    public Result doWork() {
        try {
            // Log the periodic task trigger
            Log.d("OnboardingNotifications", "Periodic task triggered");

            // Retrieve SharedPreferences
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

            // Check if notification permission is granted
            boolean ifNotifyPermissionGranted = true;
            // Before Android 13 there is no runtime notification permission, so the flag stays
            // true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ifNotifyPermissionGranted =
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED;
            }

            // A missing permission still counts as success, so WorkManager does not treat the run
            // as failed.
            if (!ifNotifyPermissionGranted) {
                Log.d("OnboardingNotifications", "Permission not granted. Skipping notification.");
                return Result.success();
            }

            // Both values default to empty strings; an empty install date leaves dateVal at 1.
            String responseString = sharedPref.getString("notificationListData", "");
            String installedOnString = sharedPref.getString("appInstalledDate", "");

            // Parse installedOnString and today's date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date installedDate = null, todayDate = null;

            // Any parse failure lands in the catch below and leaves dateVal at 1, the same as day
            // one.
            try {
                if (!installedOnString.isEmpty()) {
                    // Parse the date part only from installedOnString assuming it has a date followed by time
                    installedDate = sdf.parse(installedOnString.split(" ")[0]);
                }
                // Formatting and then parsing today drops the time of day, so both dates fall on
                // local midnight and their difference is a whole number of days.
                todayDate = sdf.parse(sdf.format(new Date()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Calculate the number of days since installation
            int dateVal = 1;  // Default value is 1 (first day)
            if (installedDate != null && todayDate != null) {
                long differenceInMillis = todayDate.getTime() - installedDate.getTime();
                // Rounded, as a daylight saving change makes the span an hour shorter or longer.
                long differenceInDays = Math.round((double) differenceInMillis / TimeUnit.DAYS.toMillis(1));
                // Installed today gives a difference of 0 and dateVal 1; installed three days ago
                // gives 3 and dateVal 4.
                dateVal = (int) differenceInDays + 1;  // Adjust to start counting from 1
            }

            // Log the fetched data
            Log.d("OnboardingNotifications", "Fetched notificationListData: " + responseString);

            // An empty or missing "notificationListData" throws here, and the worker returns
            // Result.failure() from the catch.
            JSONObject jsonResponse = new JSONObject(responseString);

            // Parse the notifications JSON array
            JSONArray jsonArray = jsonResponse.getJSONArray("notifications");

            // Get current time in HH:mm format
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Formatting and re-parsing as HH:mm puts now on the same epoch day as each parsed
            // scheduled_time, so the difference compares times of day only.
            String currentTime = timeFormat.format(new Date());

            // Parse current time for comparison
            Date nowTime = timeFormat.parse(currentTime);

            // Iterate through the notifications to match scheduled_day and scheduled_time
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject notification = jsonArray.getJSONObject(i);
                // getInt and getString throw on a missing key, which stops the whole loop and
                // returns failure.
                int scheduledDay = notification.getInt("scheduled_day");
                String scheduledTime = notification.getString("scheduled_time");

                Log.d("OnboardingNotifications", "Scheduled Day: " + scheduledDay + ", dateVal: " +dateVal);

                // Check if the scheduled day matches dateVal and the current time is within 25 mins range
                if (scheduledDay == dateVal && nowTime != null) {
                    Date scheduledTimeDate = timeFormat.parse(scheduledTime);

                    if (scheduledTimeDate != null) {
                        long diffInMillis = Math.abs(nowTime.getTime() - scheduledTimeDate.getTime());
                        // The comparison does not wrap past midnight: now 14:10 against 14:30
                        // gives 20 minutes and matches, while 23:50 against 00:05 gives 1425
                        // minutes and does not.
                        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);

                        // If the difference is within 25 minutes, show the notification
                        if (diffInMinutes <= 25) {
                            // Missing text fields fall back to placeholder strings, and a missing
                            // type is treated as a non-premium entry.
                            String title = notification.optString("notification_title", "No Title");
                            String message = notification.optString("message", "No Message");
                            String type = notification.optString("type", "default");

                            // Log when we have a match
                            Log.d("OnboardingNotifications", "MATCHED Notification: " + title);

                            // The "notification" preference defaults to true, so only an explicit
                            // false turns these off.
                            if (sharedPref.getBoolean("notification",true)) {
                                if (type.equals("premium")) {
                                    // Any one of the four purchase flags set to true suppresses
                                    // premium entries.
                                    if( !sharedPref.getBoolean("purchased", false)&&
                                            !sharedPref.getBoolean("monthlySubscribed", false) &&
                                            !sharedPref.getBoolean("sixMonthSubscribed", false) &&
                                            !sharedPref.getBoolean("ConsumablePremiumFullApp", false) &&
                                            sharedPref.getBoolean("notification",true)) {
                                        // Show the notification
                                        showNotification(getApplicationContext(), title, message, type);
                                    }
                                } else if (sharedPref.getBoolean("notification",true)) {
                                    showNotification(getApplicationContext(), title, message,type);
                                }
                            }
                        }
                    }
                }
            }
            // After showing the notifications, return success
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Reached on a missing or invalid JSON list, a missing key in an entry, or a
            // scheduled_time that does not parse as HH:mm.
            return Result.failure();
        }
    }
}
