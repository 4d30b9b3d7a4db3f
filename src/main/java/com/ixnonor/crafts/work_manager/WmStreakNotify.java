/*
 * Background worker that posts one streak reminder on a high-importance channel. doWork loads
 * shared preferences into the preferences field and checks both the notification permission and
 * the "notification" preference. It then calls showStreakNotification, which builds the tap intent
 * and channel, posts the notification and logs a "streakNotifyShown" analytics event.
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
import com.ixnonor.crafts.newOnboarding.NewOnboardingActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import rstream.diy.papercrafts.R;

/**
 * Worker that posts one streak reminder with a randomly chosen heading and message, opening
 * NewOnboardingActivity when tapped.
 */
public class WmStreakNotify extends Worker {
    /**
     * Set at the start of each doWork run and read only there; it is null until doWork first runs.
     */
    SharedPreferences preferences;

    public WmStreakNotify(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void showStreakNotification(Context context) {
        try {
            Log.d("streakNotify","streak notification");

            ArrayList<String> headings = new ArrayList<>();
            ArrayList<String> msgList = new ArrayList<>();

            // Headings and messages are filled at matching indices, so the single random index
            // below always picks a heading with its own message; both lists must keep the same
            // size, because the index is drawn from headings.size().
            headings.add(0, context.getResources().getString(R.string.streak_alert));
            headings.add(1, context.getResources().getString(R.string.last_chance_for_streak)+" ⏰");
            headings.add(2, context.getResources().getString(R.string.streak_count_down)+" ⏳");


            msgList.add(0, context.getResources().getString(R.string.your_streak_about_end)+" \uD83D\uDCFA");
            msgList.add(1, context.getResources().getString(R.string.your_streak_time_running_out)+" \uD83D\uDE80");
            msgList.add(2, context.getResources().getString(R.string.streak_act_now)+" \uD83C\uDFA5");

            /* Generation of a random number. */
            int randomVal = new Random().nextInt(headings.size());
            // nextInt(3) gives 0, 1 or 2, each a valid index into both lists.
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The tap opens NewOnboardingActivity, not MainActivity; CLEAR_TOP with SINGLE_TOP
            // brings back an existing instance in the task instead of creating another.
            Intent notificationIntent = new Intent(context, NewOnboardingActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 100 matches the other notification workers, but the target activity
            // differs, so this pending intent does not overwrite theirs.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_HIGH lets the reminder appear as a heads-up on Android O and later;
                // the channel id must match the builder's.
                NotificationChannel mChannel = new NotificationChannel("16769", "Streak", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "16769")

                    .setSmallIcon(R.drawable.fire_notify)
                    .setContentTitle(headings.get(randomVal))
                    .setContentText(msgList.get(randomVal))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msgList.get(randomVal)))
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // Id 1 is also used by OnboardingNotifications, so this reminder and an onboarding
            // notification replace each other.
            notificationManager.notify(1, notificationBuilder.build());

            // Analytics gets its own catch, so a logging failure is printed without affecting the
            // notification already posted.
            try {
                // on below line we are getting our analytics from FirebaseAnalytics.
                FirebaseAnalytics mFirebaseAnalytics= FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("language", String.valueOf(Locale.getDefault().getLanguage()));
                mFirebaseAnalytics.logEvent("streakNotifyShown", bundle);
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
            preferences = getApplicationContext().getSharedPreferences(
                    getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

            boolean ifNotifyPermissionGranted = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);

            if (ifNotifyPermissionGranted) {
                // Only an explicit false for "notification" stops the reminder; a missing key
                // counts as enabled.
                if(preferences.getBoolean("notification", true)) {
                    showStreakNotification(getApplicationContext());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    // The same Result.success() is returned in every case, including after an exception.
    return Result.success();
    }
}
