/*
 * Builds and posts one notification at a time for the push service. createTheNotification stores
 * the texts, the image URLs and a PendingIntent in fields, and a later call to
 * showTextNotification or showNotificationBigImage reads those fields, so a create call must come
 * before each show. Both show methods go through builder, which picks a channel named after the
 * static soundFileName on Android O and later, sets the icons, texts and tap intent, and then show
 * posts the result. Because soundFileName is static, every instance reads whatever value was set
 * last. isAppIsInBackground and playNotificationSound stand apart from the build steps.
 */
package com.pelmenix.firebasepushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelmenix.battleofchepauk2.resources.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    /**
     * The name of the app's raw sound resource that notifications play.
     */
    public static String soundFileName = "notification";

    /**
     * Used for system services, resources and the package name in every other method.
     */
    private final Context mContext;
    private String title;
    private String message;
    private String timeStamp;
    private String bigIconURL;
    private String imageUrl;
    /**
     * Null until createTheNotification runs; builder passes it to setContentIntent, so a tap fires
     * the intent from the last create call.
     */
    private PendingIntent pendingIntent;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    /**
     * False only while a running process of this app has foreground importance.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list counts as background, so the method returns true.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                // The pkgList null check is needed because Arrays.asList on a null array would
                // throw.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.pkgList != null
                        && Arrays.asList(processInfo.pkgList).contains(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    private Uri getSoundUri() {
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + soundFileName);
    }

    public void playNotificationSound() {
        try {
            // Any exception from getting or playing the ringtone is logged and swallowed, so a bad
            // sound name only means silence.
            RingtoneManager.getRingtone(mContext, getSoundUri()).play();
        } catch (Exception e) {
            Log.e(TAG, "Sound failed: " + e.getMessage());
        }
    }

    public void createTheNotification(String title, String message, String timeStamp, Intent intent) {
        // With null URLs, showNotificationBigImage still works: new URL(null) throws,
        // getBitmapFromURL returns null, and the app icon and text style are used.
        createTheNotification(title, message, timeStamp, intent, null, null);
    }

    public void createTheNotification(String title, String message, String timeStamp, Intent intent, String bigIconURL, String imageUrl) {
        // Each call overwrites all six fields, so the show methods always read the latest call's
        // values.
        this.title = title;
        this.message = message;
        this.timeStamp = timeStamp;
        this.bigIconURL = bigIconURL;
        this.imageUrl = imageUrl;
        // One request code for every notification: the intent's action is what tells them apart.
        pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void showTextNotification() {
        // builder(null) always falls back to the app's large icon, and BigTextStyle shows the
        // whole message when the notification is expanded.
        show(builder(null).setStyle(new Notification.BigTextStyle().bigText(message)));
    }

    public void showNotificationBigImage() {
        // Both downloads run one after the other on the calling thread, before anything is posted.
        Notification.Builder builder = builder(getBitmapFromURL(bigIconURL));
        // An empty or null imageUrl skips the download. bigIconURL has no such check and relies on
        // getBitmapFromURL returning null when it fails.
        Bitmap picture = TextUtils.isEmpty(imageUrl) ? null : getBitmapFromURL(imageUrl);
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        show(builder);
    }

    private Notification.Builder builder(Bitmap largeIcon) {
        if (largeIcon == null) {
            // Any missing or failed icon ends up as R.drawable.large_icon.
            largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.large_icon);
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound can't change once it is made, so each sound has a channel of its own.
            String channelId = "push_" + soundFileName;
            NotificationChannel channel = new NotificationChannel(channelId, soundFileName, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(getSoundUri(), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(mContext, channelId);
        } else {
            // Before O there are no channels, so the sound is set on each notification.
            builder = new Notification.Builder(mContext).setSound(getSoundUri());
        }
        // setSubText carries the timestamp, and setAutoCancel removes the notification when it is
        // tapped.
        return builder.setSmallIcon(R.drawable.small_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(timeStamp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    private void show(Notification.Builder builder) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is read when show runs, and posting with an id already showing replaces that
        // notification.
        manager.notify(MyFirebaseMessagingService.NOTIFICATION_ID, builder.build());
    }

    /**
     * Downloads a picture on the calling thread; null when it can't be had.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        // try-with-resources closes the stream. A 404, a bad URL or a null URL throws and ends in
        // null, and decodeStream returns null for bytes it can't decode.
        try (InputStream input = new URL(strURL).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            Log.e(TAG, "Image download failed: " + e.getMessage());
            return null;
        }
    }
}
