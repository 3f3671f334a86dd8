/*
 * Runs as a Robolectric test that delivers either a new token or one push to the app's Firebase
 * service and prints the results. Its inputs are system properties: "token" picks a token
 * delivery, "push" and "notification" give the push's data and notification pairs, and
 * "background" sets the process state. After delivery it prints the game messages, the state of
 * each sound player, each active notification's texts, its icon and picture sizes, its channel
 * sound, the intent it opens with that intent's extras, and then both preference files and the
 * notification count.
 */
package com.pelmenix.firebasepushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: delivers one push, or one new token, to the plug-in as Firebase does, and prints what
 * the game and the person with the phone get. See the README for its inputs.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    /** "key=value;key=value" from a system property. */
    private static Map<String, String> pairs(String property) {
        // Example: "title=Duel;message=Won" gives {title=Duel, message=Won}. An absent property
        // splits into one empty string, which is skipped, so the map is empty. Keys are trimmed
        // but values are not, a value may itself contain '=', a pair starting with '=' is dropped,
        // and a repeated key keeps its first position with the later value.
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : System.getProperty(property, "").split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                pairs.put(pair.substring(0, equals).trim(), pair.substring(equals + 1));
            }
        }
        return pairs;
    }

    private static String size(Drawable drawable) {
        // Prints "none" when no drawable could be had.
        return drawable == null ? "none" : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    @Test
    public void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installed before delivery so that every player the service creates is collected.
        List<ShadowMediaPlayer> players = PushDelivery.soundPlayers();
        // Boolean.getBoolean is true only for the text "true" in any case, so an absent property
        // means foreground.
        PushDelivery.setBackground(Boolean.getBoolean("background"));
        String token = System.getProperty("token");
        // When a token is given, the push properties are ignored.
        PushDelivery.service().handleIntent(token != null ? PushDelivery.newToken(token) : PushDelivery.push(pairs("push"), pairs("notification")));

        System.out.println();
        System.out.println("===== What came of it =====");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity: " + item.msg);
        }
        for (ShadowMediaPlayer player : players) {
            System.out.println("sound played: " + player.getState());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            Bundle extras = notification.extras;
            System.out.println("notification " + posted.getId() + ": title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | timestamp=" + extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            // Either extra may be missing, so both are checked for null before their sizes are
            // printed.
            Icon icon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE);
            System.out.println("  large icon: " + size(icon == null ? null : icon.loadDrawable(app))
                    + " | expanded picture: " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight())
                    + " | sound: " + manager.getNotificationChannel(notification.getChannelId()).getSound());
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("  opens: action=" + opens.getAction() + " | data=" + opens.getDataString()
                    + " | component=" + (opens.getComponent() == null ? null : opens.getComponent().getClassName()));
            // getExtras is null for an intent with no extras, so an empty Bundle keeps the loop
            // simple.
            Bundle opensExtras = opens.getExtras() == null ? new Bundle() : opens.getExtras();
            for (String key : opensExtras.keySet()) {
                System.out.println("  extra " + key + " = " + opensExtras.get(key));
            }
        }
        // Both preference files are printed in full to show what the service stored.
        System.out.println("default preferences: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        System.out.println("ah_firebase preferences: " + app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getAll());
        System.out.println("Config.NOTIFICATION_COUNT: " + Config.NOTIFICATION_COUNT);
    }
}
