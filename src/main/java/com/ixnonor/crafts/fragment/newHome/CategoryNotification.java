/*
 * Background worker that posts a category notification with a picture loaded from a URL. doWork
 * reads category, short_description and imgurl from the input data, checks the notification
 * permission, and passes the values to showCategoryNotification. That method builds the tap intent
 * and the channel and then starts an asynchronous Glide load. The notification itself is posted
 * only from the Glide callback once the image is ready, and doWork returns success without waiting
 * for that load.
 */
package com.ixnonor.crafts.fragment.newHome;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.ixnonor.crafts.activity.MainActivity;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import rstream.diy.papercrafts.R;

public class CategoryNotification extends Worker {

    public CategoryNotification(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d("categoryNotification","in constructor");
    }
    private void showCategoryNotification(Context context, String category, String shortDescription, String imgUrl ) {
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            // The category is appended to the link as it is; a null category gives a link ending
            // in "null".
            notificationIntent.putExtra("link", "http://crafts.example/category/" + category);
            // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity in the task, which
            // then gets the link through onNewIntent instead of a new instance being created.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 100 is fixed, and FLAG_UPDATE_CURRENT rewrites the extras of any
            // matching pending intent for MainActivity, so the latest link wins.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id here must match the one given to the builder below; creating the
                // same channel again on every run is allowed.
                NotificationChannel mChannel = new NotificationChannel("16969", "Video Reminder", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            // The launcher bitmap is decoded up front and used as the large icon beside the
            // downloaded picture.
            Bitmap setbitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher1);
            // With a null or empty URL no load starts and no notification is posted at all.
            if (imgUrl != null && !imgUrl.isEmpty()) {
                Glide.with(getApplicationContext()).asBitmap().load(imgUrl).into(new CustomTarget<Bitmap>() {
                    // A failed load posts nothing, so an unreachable image means no notification.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition
                    ) {
                        // This callback runs after showCategoryNotification has returned, so its
                        // failures need their own catch rather than the outer one.
                        try {
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "16969")

                                    .setSmallIcon(R.drawable.video_player_ic)
                                    .setContentTitle(category)
                                    .setContentText(shortDescription)
                                    .setLargeIcon(setbitmap)//set large icon bitmap

                                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource))
                                    .setAutoCancel(true)
                                    .setSound(sound)
                                    .setContentIntent(pendingIntent)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                            // The fixed id 169 makes each new category notification replace the
                            // previous one instead of stacking.
                            notificationManager.notify(169, notificationBuilder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Logged right after the load is started, not after the notification is posted.
            Log.d("enterLastPage","notification endgame");

        } catch (Exception e) {
            Log.d("enterLastPage","notification error: "+e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public Result doWork() {
        Log.d("categoryNotification","in do work");
        String category = getInputData().getString("category");
        String shortDesc = getInputData().getString("short_description");
        String imgUrl = getInputData().getString("imgurl");

        // Permission is checked on every SDK level; when it is denied nothing posts, but the same
        // Result.success() is still returned.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            showCategoryNotification(getApplicationContext(), category, shortDesc, imgUrl);
        }

        return Result.success();
    }
}
