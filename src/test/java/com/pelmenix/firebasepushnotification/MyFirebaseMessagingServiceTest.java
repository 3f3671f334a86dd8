/*
 * Robolectric tests that find the app's Firebase service through the manifest, deliver pushes and
 * tokens to it through handleIntent, and check what comes out. The outcomes checked are messages
 * to the game (log lines with tag "Unity"), sounds started on ShadowMediaPlayer, notifications
 * posted under per-kind ids, the intents those notifications open, the stored preferences and
 * Config.NOTIFICATION_COUNT. setUp rebuilds the service and the player list for each test. Tests
 * that need the background call PushDelivery.setBackground before delivering. The expected ids are
 * 5 for an external link, 3 for the Play Store, 0 to 4 for keyed data and -1 for a plain message.
 */
package com.pelmenix.firebasepushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private String pkg;
    private NotificationManager notifications;
    /**
     * Filled by the create listener installed in setUp, so it holds only players created during
     * the current test.
     */
    private List<ShadowMediaPlayer> players;
    private FirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run before any delivery so that the listener sees every player the service creates.
        players = PushDelivery.soundPlayers();
        service = PushDelivery.service();
    }

    /**
     * Takes key and value in turn, for example map("a","1","b","2") gives {a=1, b=2} in that
     * order. An odd count throws on pairs[i + 1].
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * An empty notification map makes PushDelivery.push add no notification payload at all, so the
     * push carries data only.
     */
    private void deliver(Map<String, String> data, Map<String, String> notification) {
        service.handleIntent(PushDelivery.push(data, notification));
    }

    /**
     * The UnityPlayer class logs each message as "object.method(message)", so the list's toString
     * reads like "[A.b(c)]".
     */
    private List<String> unityCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent opens(Notification notification) {
        // The saved intent is the one the PendingIntent was built from, so its action, data and
        // extras can be checked directly.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private DataSource rawSound(String name) {
        // Built in the same form as NotificationUtils' sound URI, so the two data sources compare
        // equal.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + pkg + "/raw/" + name));
    }

    private void assertSoundPlayed(String name) {
        // Exactly one player must have been created, and it must have been started with the named
        // raw sound.
        assertEquals(1, players.size());
        assertEquals(rawSound(name), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    private static Drawable largeIcon(Notification notification) {
        // The large icon is stored as an Icon. Loading it as a Drawable lets tests compare its
        // dimensions.
        Icon icon = notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        return icon.loadDrawable(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newTokenIsKeptAndSentToUnity() {
        service.handleIntent(PushDelivery.newToken("token-1"));

        // The token is kept in the private "ah_firebase" preferences under "regId".
        assertEquals("token-1", app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        assertEquals("[PushNotification.OnTokenReceivedFromJar(token-1)]", unityCalls().toString());
    }

    @Test
    public void notificationPushInForegroundGoesToUnityWithSound() {
        // A notification push with a body, with no setBackground call: the body goes to the game
        // and the sound plays, but nothing is posted.
        deliver(map(), map("title", "Hi", "body", "Your turn"));

        assertEquals("[OnNewIntent.onNewIntentNotificationMessage(Your turn)]", unityCalls().toString());
        assertSoundPlayed("notification");
        assertEquals(0, shadowOf(notifications).size());

        // No body: a toast in the game, and the data of the same push is still read.
        ShadowLog.clear();
        deliver(map("ExternalLink", "https://example.com/"), map("title", "Hi"));

        assertEquals("[MarshMallowPermission.showTheToast(This Notification Message Missed body!)]", unityCalls().toString());
        // The data part still posts the external-link notification under id 5.
        assertEquals("https://example.com/", opens(shadowOf(notifications).getNotification(5)).getDataString());
    }

    @Test
    public void playStorePushOpensTheListing() {
        deliver(map("GooglePlayStore", "com.example.game"), map());

        Intent web = opens(shadowOf(notifications).getNotification(3));
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Without the Play Store package installed, the listing opens as a web URL.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game", web.getDataString());
        assertEquals("com.example.game", defaults().getString("GooglePlayStore", null));

        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // Once com.android.vending is installed, the link uses the market scheme. Id 3 is reused,
        // so getNotification(3) returns the newer notification.
        shadowOf(app.getPackageManager()).installPackage(playStore);
        deliver(map("GooglePlayStore", "com.example.other"), map());

        assertEquals("market://details?id=com.example.other", opens(shadowOf(notifications).getNotification(3)).getDataString());
        assertEquals("com.example.other", defaults().getString("GooglePlayStore", null));
    }

    @Test
    public void externalLinkPushOpensTheLink() {
        deliver(map("ExternalLink", "https://example.com/news"), map());

        Intent link = opens(shadowOf(notifications).getNotification(5));
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());
        assertEquals("https://example.com/news", defaults().getString("ExternalLink", null));
    }

    @Test
    public void keyedPushesInBackgroundOpenTheGame() {
        PushDelivery.setBackground(true);
        // Columns are the data key, the expected notification id, the action suffix, and a regex
        // for what follows "payload" in PushData. Example: challengedata must give id 0, action
        // pkg.CHALLENGE and a payload like "payload|1234", while the deep-link and update keys
        // keep the payload unchanged.
        String[][] cases = {
                {"challengedata", "0", "CHALLENGE", "\\|\\d+"},
                {"challengeReplyData", "4", "CHALLENGE_REPLY", "\\|\\d+"},
                {"internalDeepLinkingData", "2", "INTERNAL_DEEPLINKING", ""},
                {"updateData", "1", "UPDATEGAME", ""},
        };
        for (String[] c : cases) {
            deliver(map(c[0], "payload", "message", "Play"), map());

            Intent game = opens(shadowOf(notifications).getNotification(Integer.parseInt(c[1])));
            assertEquals(pkg + "." + c[2], game.getAction());
            assertEquals("com.unity3d.player.UnityPlayerActivity", game.getComponent().getClassName());
            assertEquals("Play", game.getStringExtra("message"));
            String payload = game.getStringExtra("PushData");
            assertTrue(c[0] + ": " + payload, payload.matches("payload" + c[3]));
            // The same payload is also carried under an extra named after the action.
            assertEquals(payload, game.getStringExtra(pkg + "." + c[2]));
            // Each payload is also saved in the default preferences under its data key.
            assertEquals(payload, defaults().getString(c[0], null));
        }
        // In the background none of these pushes send anything to the game.
        assertEquals("[]", unityCalls().toString());
    }

    @Test
    public void plainPushInBackgroundOpensTheGame() {
        PushDelivery.setBackground(true);
        deliver(map("message", "Come back"), map());

        // A plain message uses id -1 and opens the launcher component with no action.
        Intent game = opens(shadowOf(notifications).getNotification(-1));
        assertNull(game.getAction());
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(pkg).getComponent(), game.getComponent());
        assertEquals("Come back", game.getStringExtra("message"));

        // A push with no data and no notification shows nothing.
        int count = Config.NOTIFICATION_COUNT;
        deliver(map(), map());
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(count, Config.NOTIFICATION_COUNT);
    }

    @Test
    public void dataPushesInForegroundGoToUnity() {
        deliver(map("challengedata", "abc", "message", "Play"), map());

        // In the foreground a challenge goes to the game with "|digits" appended to its payload,
        // and it plays no sound.
        assertTrue(unityCalls().toString(), unityCalls().get(0).matches("OnNewIntent\\.onNewIntent\\(abc\\|\\d+\\)"));
        assertEquals(0, players.size());

        ShadowLog.clear();
        deliver(map("message", "Hello"), map());

        // A plain message in the foreground goes to the game, plays the default sound and posts
        // nothing.
        assertEquals("[OnNewIntent.onNewIntent(Hello)]", unityCalls().toString());
        assertSoundPlayed("notification");
        assertEquals(0, shadowOf(notifications).size());
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Produces a blank bitmap of the given size as PNG bytes; the quality argument has no
        // effect for PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Serves a 2:1 icon and a 200x100 picture on 127.0.0.1; anything else is 404. */
    private static HttpServer pictureServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] icon = png(96, 48);
        byte[] picture = png(200, 100);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/icon.png") ? icon : path.equals("/picture.png") ? picture : null;
            // Length -1 sends no body. The 404 makes URL.openStream throw, which exercises the
            // app's download-failure path.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    @Test
    public void picturesAreDownloaded() throws Exception {
        HttpServer server = pictureServer();
        // Reads the port the server was actually given.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            PushDelivery.setBackground(true);
            deliver(map("message", "Look", "bigIconURL", url + "/icon.png", "expandedImageUrl", url + "/picture.png"), map());

            Notification shown = shadowOf(notifications).getNotification(-1);
            Drawable icon = largeIcon(shown);
            // The 2:1 ratio shows that the downloaded 96x48 icon is used and not the app's own
            // large icon, which the last case shows to be square.
            assertEquals(2 * icon.getIntrinsicHeight(), icon.getIntrinsicWidth());
            Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(200, picture.getWidth());
            assertEquals(100, picture.getHeight());

            // The notification payload's image is the large icon when the data has none.
            PushDelivery.setBackground(false);
            // In the foreground, an external-link push with a notification image uses that image
            // as the large icon but adds no expanded picture.
            deliver(map("ExternalLink", "https://example.com/"), map("body", "Look", "image", url + "/icon.png"));

            Notification link = shadowOf(notifications).getNotification(5);
            icon = largeIcon(link);
            assertEquals(2 * icon.getIntrinsicHeight(), icon.getIntrinsicWidth());
            assertNull(link.extras.getParcelable(Notification.EXTRA_PICTURE));

            // Pictures that can't be had leave the app's large icon and the text style.
            PushDelivery.setBackground(true);
            // gone.png returns 404, so both downloads fail.
            deliver(map("message", "Look", "bigIconURL", url + "/gone.png", "expandedImageUrl", url + "/gone.png"), map());

            shown = shadowOf(notifications).getNotification(-1);
            icon = largeIcon(shown);
            assertEquals(icon.getIntrinsicHeight(), icon.getIntrinsicWidth());
            assertNull(shown.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertEquals("Look", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    private Uri channelSound(Notification notification) {
        // On O and later the sound lives on the channel, not the notification, so the test reads
        // the channel's sound.
        return notifications.getNotificationChannel(notification.getChannelId()).getSound();
    }

    @Test
    public void soundKeyNamesTheNotificationSound() {
        PushDelivery.setBackground(true);
        // The "sound" key changes the raw sound name, and the next push without that key must go
        // back to "notification".
        deliver(map("message", "Hi", "sound", "coin"), map());
        assertEquals("android.resource://" + pkg + "/raw/coin", channelSound(shadowOf(notifications).getNotification(-1)).toString());

        deliver(map("message", "Hi"), map());
        assertEquals("android.resource://" + pkg + "/raw/notification", channelSound(shadowOf(notifications).getNotification(-1)).toString());
    }

    private static String texts(Notification notification) {
        // Joins title, text and subtext with "|"; a missing value prints as "null".
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "|" + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
    }

    @Test
    public void textsComeFromDataThenNotificationThenDefaults() {
        int count = Config.NOTIFICATION_COUNT;
        // Data values win over the notification payload.
        deliver(map("ExternalLink", "https://example.com/", "title", "Duel", "message", "Won", "timestamp", "12:30"), map("title", "N", "body", "NB"));
        assertEquals("Duel|Won|12:30", texts(shadowOf(notifications).getNotification(5)));

        deliver(map("ExternalLink", "https://example.com/"), map("title", "N", "body", "NB"));
        // Without data texts, the notification payload is used, and the timestamp falls back to
        // "Timestamp".
        assertEquals("N|NB|Timestamp", texts(shadowOf(notifications).getNotification(5)));

        deliver(map("ExternalLink", "https://example.com/"), map());
        // With neither source present, all three texts use their defaults.
        assertEquals("Title|Message|Timestamp", texts(shadowOf(notifications).getNotification(5)));

        // Each of the three posts adds exactly one to the count.
        assertEquals(count + 3, Config.NOTIFICATION_COUNT);
    }
}
