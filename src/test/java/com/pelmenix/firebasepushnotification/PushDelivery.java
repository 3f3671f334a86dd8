package com.pelmenix.firebasepushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Firebase's servers and of the phone for the tests and the example: builds the
 * intents that Firebase delivers, creates the service that the manifest declares, and sets the
 * phone's state.
 */
class PushDelivery {

    private static int messageCount = 0;

    /** The service that the app's manifest declares for Firebase's MESSAGING_EVENT. */
    static FirebaseMessagingService service() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        return Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
    }

    /** A push as Firebase delivers it: the data pairs, and a notification payload where one is given. */
    static Intent push(Map<String, String> data, Map<String, String> notification) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message_type", "gcm")
                .putExtra("google.message_id", "0:" + System.nanoTime() + "." + messageCount++)
                .putExtra("from", "1234567890");
        for (Map.Entry<String, String> pair : data.entrySet()) {
            intent.putExtra(pair.getKey(), pair.getValue());
        }
        if (!notification.isEmpty()) {
            intent.putExtra("gcm.n.e", "1");
            for (Map.Entry<String, String> pair : notification.entrySet()) {
                intent.putExtra("gcm.notification." + pair.getKey(), pair.getValue());
            }
        }
        return intent;
    }

    static Intent newToken(String token) {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    /** Puts the app's process in the background, or back in the foreground. */
    static void setBackground(boolean background) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        process.importance = background
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Turns the ringer up and lets the phone's player take any sound; returns the players that the
     * app creates from now on.
     */
    static List<ShadowMediaPlayer> soundPlayers() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }
}
