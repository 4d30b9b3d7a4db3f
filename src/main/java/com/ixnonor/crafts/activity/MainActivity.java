/*
 * Sets up the main screen on each creation. It puts SettingsFragment in main_container on a fresh
 * start, marks the app as opened, stores what the onboarding notification worker reads, then
 * schedules the notification workers. storeOnboardingNotifications runs before scheduleWork, so a
 * worker started right away already finds the install date and the list. The category for the
 * one-time category notification is looked up in JSON stored earlier under "main".
 */
package com.ixnonor.crafts.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixnonor.crafts.fragment.newHome.CategoryNotification;
import com.ixnonor.crafts.fragment.settings.SettingsFragment;
import com.ixnonor.crafts.work_manager.OnboardingNotifications;
import com.ixnonor.crafts.work_manager.WmStreakNotify;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import rstream.diy.papercrafts.R;

/** The main screen: hosts the settings and schedules the app's notification workers. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager restores the earlier fragment, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new SettingsFragment())
                    .commit();
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefs.edit().putBoolean("appOpened", true).apply();
        storeOnboardingNotifications(prefs);
        scheduleWork(prefs);
    }

    /** What OnboardingNotifications reads: the first opening's time and the app's notification list. */
    private void storeOnboardingNotifications(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Written only when absent, so the value keeps the time of the first opening, as local
        // time in yyyy-MM-dd HH:mm:ss.
        if (!prefs.contains("appInstalledDate")) {
            editor.putString("appInstalledDate",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        }
        // The notification list is reread from the bundled asset on every launch and replaces the
        // stored copy; if reading fails, the old copy stays and the date above is still saved.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("onboarding_notifications.json"), StandardCharsets.UTF_8))) {
            editor.putString("notificationListData", in.lines().collect(Collectors.joining("\n")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    // Unique names with KEEP, so a new launch leaves already scheduled work in place.
    private void scheduleWork(SharedPreferences prefs) {
        WorkManager workManager = WorkManager.getInstance(this);

        // OnboardingNotifications posts entries within 25 minutes of their time, so a 30 minute
        // period reaches each of them.
        workManager.enqueueUniquePeriodicWork("onboardingNotifications", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(OnboardingNotifications.class, 30, TimeUnit.MINUTES).build());
        workManager.enqueueUniquePeriodicWork("streakNotify", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WmStreakNotify.class, 1, TimeUnit.DAYS).build());

        // Nothing is enqueued when no category matches, for example when randomCategory was never
        // stored.
        JSONObject category = findRandomCategory(prefs);
        if (category != null) {
            Data input = new Data.Builder()
                    .putString("category", category.optString("category"))
                    .putString("short_description", category.optString("short_description"))
                    .putString("imgurl", category.optString("imgurl"))
                    .build();
            // With KEEP, a launch while an earlier category notification is still pending adds
            // nothing.
            workManager.enqueueUniqueWork("categoryNotification", ExistingWorkPolicy.KEEP,
                    new OneTimeWorkRequest.Builder(CategoryNotification.class).setInputData(input).build());
        }
    }

    /** The entry of the stored home categories ("main") named by randomCategory, or null. */
    private JSONObject findRandomCategory(SharedPreferences prefs) {
        // A null name never matches, because optString gives an empty string, not null, for a
        // missing field.
        String name = prefs.getString("randomCategory", null);
        try {
            // Missing data reads as an empty array and returns null; malformed JSON is logged and
            // also returns null.
            JSONArray categories = new JSONArray(prefs.getString("main", "[]"));
            for (int i = 0; i < categories.length(); i++) {
                JSONObject entry = categories.getJSONObject(i);
                if (entry.optString("category").equals(name)) {
                    return entry;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
