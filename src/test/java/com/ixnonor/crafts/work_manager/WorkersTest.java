/*
 * Robolectric tests that run the app's workers through WorkManager's test builder and check the
 * notifications they post. run builds each worker with its input and calls doWork directly, so the
 * result is known at once, while work a worker starts in the background is awaited with idleUntil.
 * Permission grants and preference edits last for the rest of a test, so each test goes from the
 * fewest grants to the most. The onboarding tests write an install date and a list of entries, and
 * the worker posts the entries whose scheduled day and HH:mm match now.
 */
package com.ixnonor.crafts.work_manager;

import static com.ixnonor.crafts.TestLoopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixnonor.crafts.activity.MainActivity;
import com.ixnonor.crafts.fragment.newHome.CategoryNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each worker, run through WorkManager's test tooling, posts its notification. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private <W extends androidx.work.Worker> ListenableWorker.Result run(Class<W> worker, Data input) {
        // doWork runs on the calling thread; the single-thread executor is what the builder's
        // signature takes.
        return TestWorkerBuilder.from(app, worker, Executors.newSingleThreadExecutor())
                .setInputData(input).build().doWork();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void streakReminderNeedsPermissionAndThePref() {
        // A missing permission is not a failure: the worker still reports success and posts
        // nothing.
        assertEquals(ListenableWorker.Result.success(), run(WmStreakNotify.class, Data.EMPTY));
        assertEquals(0, posted().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission granted, the notification preference set to false still keeps the
        // reminder from being posted.
        prefs.edit().putBoolean("notification", false).commit();
        run(WmStreakNotify.class, Data.EMPTY);
        assertEquals(0, posted().size());

        prefs.edit().putBoolean("notification", true).commit();
        run(WmStreakNotify.class, Data.EMPTY);
        assertEquals(1, posted().size());
        assertEquals("16769", posted().get(0).getChannelId());
    }

    @Test
    public void categoryNotificationCarriesTheLoadedImage() throws Exception {
        File image = new File(app.getCacheDir(), "category.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8×8 PNG written to the cache directory serves as the image, and its file path
            // goes in as imgurl.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Data input = new Data.Builder().putString("category", "Origami")
                .putString("short_description", "Fold a crane").putString("imgurl", image.getPath()).build();

        // The worker returns before the image is loaded, so the test idles briefly to see that,
        // without the permission, nothing is posted later either.
        assertEquals(ListenableWorker.Result.success(), run(CategoryNotification.class, input));
        idleUntil(() -> !posted().isEmpty(), 300);
        assertEquals(0, posted().size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        run(CategoryNotification.class, input);
        idleUntil(() -> !posted().isEmpty(), 10000);
        Notification n = posted().get(0);
        assertEquals("Origami", shadowOf(n).getContentTitle().toString());
        assertEquals("Fold a crane", shadowOf(n).getContentText().toString());
        // The loaded image ends up in the notification's picture extra.
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void onboardingEntriesMatchDayTimeAndPlan() throws Exception {
        // The first opening stores the install date and the app's own list, which the worker runs through.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Robolectric.setupActivity(MainActivity.class);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertTrue(prefs.getString("appInstalledDate", "").startsWith(today + " "));
        assertTrue(new JSONObject(prefs.getString("notificationListData", "")).getJSONArray("notifications").length() > 0);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(ListenableWorker.Result.success(), run(OnboardingNotifications.class, Data.EMPTY));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // The install date stored above is today, which counts as day 1, so of these two entries
        // at the current HH:mm only the day-1 entry is due and the day-2 one waits.
        prefs.edit().putString("notificationListData", "{\"notifications\":["
                + "{\"scheduled_day\":2,\"scheduled_time\":\"" + now + "\",\"notification_title\":\"Tomorrow\"},"
                + "{\"scheduled_day\":1,\"scheduled_time\":\"" + now + "\",\"notification_title\":\"Go premium\",\"type\":\"premium\"}"
                + "]}").commit();

        assertEquals(ListenableWorker.Result.success(), run(OnboardingNotifications.class, Data.EMPTY));
        assertEquals(1, posted().size());
        assertEquals("Go premium", shadowOf(posted().get(0)).getContentTitle().toString());

        // A paid user gets no premium entry.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A purchased user gets no premium entry, and the day-2 entry is still not due, so nothing
        // is posted.
        prefs.edit().putBoolean("purchased", true).commit();
        run(OnboardingNotifications.class, Data.EMPTY);
        assertEquals(0, posted().size());

        prefs.edit().putString("notificationListData", "").commit();
        // An empty list makes the worker fail.
        assertEquals(ListenableWorker.Result.failure(), run(OnboardingNotifications.class, Data.EMPTY));
    }

    @Test
    public void dayCountHoldsAcrossTheStartOfSummerTime() {
        // The default zone is saved here and restored in finally, so later tests keep the real
        // zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Clocks went forward at 02:00 five days ago, in a zone whose summer time lasts 30 days.
            Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            start.add(Calendar.DAY_OF_MONTH, -5);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.DAY_OF_MONTH, 30);
            // The raw offset is 0 and summer time starts at 02:00 (2 × 3,600,000 ms) on the day
            // five days back and ends 30 days later; a day-of-week of 0 makes each rule an exact
            // day of the month, and Calendar months count from 0, as SimpleTimeZone's do.
            TimeZone.setDefault(new SimpleTimeZone(0, "Summer", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0,
                    2 * 3600000, end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 2 * 3600000));

            // Installed ten days ago: today is day 11.
            Calendar installed = Calendar.getInstance();
            // Ten calendar days back at the same wall-clock time is only 239 hours ago because of
            // the skipped hour, so dividing the elapsed milliseconds by 24 hours would give 9
            // whole days and day 10; the day-11 entry posts only if days are counted by date.
            installed.add(Calendar.DAY_OF_MONTH, -10);
            String now = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
            prefs.edit().putString("appInstalledDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(installed.getTime())).putString("notificationListData", "{\"notifications\":["
                    + "{\"scheduled_day\":11,\"scheduled_time\":\"" + now + "\",\"notification_title\":\"Day 11\"}]}").commit();
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            run(OnboardingNotifications.class, Data.EMPTY);
            assertEquals(1, posted().size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
