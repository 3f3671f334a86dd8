/*
 * Receives Firebase Cloud Messaging callbacks, stores the registration token, and turns each push
 * into either a system notification or a call into the Unity player. A new token is saved in the
 * private "ah_firebase" preferences and sent to Unity. A message's notification payload goes to
 * handleNotificationMessage, and a non-empty data payload is flattened to JSON and routed by
 * handleDataMessage. handleDataMessage picks the first matching routing key, saves its value in
 * the default shared preferences and sets the static NOTIFICATION_ID. It then builds an Intent and
 * shows a notification through NotificationUtils, or, for keyed messages while the app is in the
 * foreground, passes the value straight to Unity. State is shared through static fields:
 * NOTIFICATION_ID here, plus NotificationUtils.soundFileName and Config.NOTIFICATION_COUNT.
 */
package com.pelmenix.firebasepushnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and overwritten by each data message. It records
     * the kind of the last one: 3 Play Store, 5 external link, 0 challenge, 4 challenge reply, 2
     * internal deep link, 1 update. Plain messages and every message handled in the foreground
     * fall to the default of -1 set in handleDataMessage.
     */
    public static int NOTIFICATION_ID = 0;

    /**
     * Replaced by a new NotificationUtils each time a notification is shown, so it only ever
     * refers to the most recent one.
     */
    private NotificationUtils notificationUtils;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The base call runs first, then the token is saved and forwarded; every refreshed token
        // overwrites the saved one.
        storeRegIdInPref(s);
    }

    /**
     * Saves the token under "regId" in the private "ah_firebase" file, then sends it to the Unity
     * GameObject "PushNotification" through its "OnTokenReceivedFromJar" method. commit() writes
     * synchronously, so the value is on disk before Unity is told about it.
     */
    private void storeRegIdInPref(String token) {
        System.out.println("=======FireBase token from onNewToken================"+token);
        SharedPreferences.Editor settings = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit();

        settings.putString("regId", token);
        settings.commit();

        // UnitySendMessage takes a GameObject name, a method name and a single string argument.
        UnityPlayer.UnitySendMessage("PushNotification","OnTokenReceivedFromJar", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Handles one message in two independent steps, a notification-payload step and then a
        // data-payload step, so one message can trigger both.
        System.out.println("=======FireBase onMessageReceived================");

        Log.e(TAG, "From: " + remoteMessage.getFrom());

        if(remoteMessage == null)
        {
            return;
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            System.out.println("=======FireBase onMessageReceived notification payload type not Data payload type================");
            String message = remoteMessage.getNotification().getBody();
            Log.e(TAG, "Notification Body: " + message);

            if (message == null) {
                System.out.println("======This Notification Message Missed body!==========");
                // A notification payload with no body goes to the Unity object
                // "MarshMallowPermission" as a toast request instead of the foreground handling.
                UnityPlayer.UnitySendMessage("MarshMallowPermission","showTheToast","This Notification Message Missed body!");
            } else {
                // With a body, both this path and the data path below run for one message; without
                // one, only the data path does.
                handleNotificationMessage( message );
            }
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null)
        {
            // An empty data map is only logged; a map with at least one entry is routed.
            if(remoteMessage.getData().size() > 0)
            {
                System.out.println("=======FireBase onMessageReceived Data payload type not notification payload type================");
                Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());
                try {
                    System.out.println("map 000000");
                    Map<String, String> params = remoteMessage.getData();
                    System.out.println("map 1111111:"+params.toString());
                    // The string map is serialised and then parsed back into a JSONObject. If
                    // parsing throws JSONException, the message is only logged and dropped.
                    String json = jsonize(params);
                    System.out.println("map 2222222:"+json);
                    handleDataMessage(new JSONObject(json), remoteMessage);
                } catch (JSONException e) {
                    System.out.println("Exception====="+e.getMessage());
                    e.printStackTrace();
                }
            }
            else
            {
                System.out.println("======This Data Message Missed Data!==========");
            }

        }
    }

    /**
     * Copies the data map into a JSONObject and returns its text, for example
     * {"title":"Hi","updateData":"v2"}. On any exception it returns "{}", which parses to an empty
     * object. handleDataMessage then falls back to its defaults and the plain-message route.
     */
    private String jsonize(Map<String, String> map) {
        try {
            return new JSONObject(map).toString();
        } catch (Exception e) {
            Log.e(TAG, "Error creating JSON" + e.getMessage());
            return "{}";
        }
    }

    /**
     * Handles the notification message
     */
    private void handleNotificationMessage(String message)
    {
        System.out.println("=======FireBase handleNotification called 000000================");

        if (!NotificationUtils.isAppIsInBackground(getApplicationContext()))
        {
            System.out.println("=======FireBase handleNotification 1111111================");
            UnityPlayer.UnitySendMessage("OnNewIntent","onNewIntentNotificationMessage", message);

            // play notification sound
            new NotificationUtils(getApplicationContext()).playNotificationSound();

        }
        else
        {
            System.out.println("=======FireBase handleNotification 22222222================");

        }


    }

    /**
     * Show the notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent)
    {
        // setFlags replaces whatever flags the caller set, so the intent always ends up with
        // exactly NEW_TASK and CLEAR_TASK.
        System.out.println("=======FireBase createTheNotification with textonly================");

        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // createTheNotification is called before showTextNotification on the same
        // NotificationUtils instance.
        notificationUtils.createTheNotification(title, message, timeStamp, intent);
        notificationUtils.showTextNotification();

        // Counts each notification posted through this helper or its big-image variant;
        // handleNotificationMessage does not touch it.
        Config.NOTIFICATION_COUNT++;
    }

    /**
     * Showing the notification with text and bigImage
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String bigIconURL, String imageUrl) {

        // Same order as the text-only helper, but passes both image URLs and calls
        // showNotificationMessageWithBigImage. bigIconURL is known to be non-empty when this runs.
        System.out.println("=======FireBase createTheNotification with BigImage================");

        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.createTheNotification(title, message, timeStamp, intent,bigIconURL, imageUrl);
        notificationUtils.showNotificationBigImage();
        Config.NOTIFICATION_COUNT++;
    }

    /**
     * Builds a store page intent for the package name in the "GooglePlayStore" data value and
     * posts it whether or not the app is in the foreground. The caller has already checked that
     * the key exists, so the getString calls here find it.
     */
    private void showGooglePlayStoreNotification(JSONObject dataObject, String title, String message, String bigIconURL, String imageUrl, String timeStamp)
    {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            // The old value is removed and committed first; if anything below throws, the key
            // stays absent rather than keeping a stale value.
            editor.remove("GooglePlayStore");
            editor.commit();

            System.out.println("GooglePlayStoreData============" + dataObject.getString("GooglePlayStore"));
            String packageName = dataObject.getString("GooglePlayStore");

            Intent intentAction = null;
            try
            {
                getApplicationContext().getPackageManager().getPackageInfo("com.android.vending", 0);
                intentAction = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            catch (Exception e)
            {
                // No Play Store app installed, fall back to the web page
                intentAction = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            }
            // These flags are replaced by setFlags inside the show helpers.
            intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // Set before the notification is built, so NOTIFICATION_ID is already 3 when
            // NotificationUtils runs.
            NOTIFICATION_ID = 3;
            editor.putString("GooglePlayStore", dataObject.getString("GooglePlayStore"));
            editor.commit();

            // TextUtils.isEmpty is true for null or "", so an empty bigIconURL picks the text-only
            // layout.
            if (TextUtils.isEmpty(bigIconURL))
            {
                showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentAction);
            }
            else
            {
                //   If Url is found, then show the notification with big image
                showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentAction, bigIconURL, imageUrl);
            }
        }
        catch (JSONException e)
        {
            // A failure is logged and no notification is shown; the preference may already have
            // been cleared.
            Log.e(TAG, "Json Exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Same pattern as the Play Store route, but opens the "ExternalLink" value as an ACTION_VIEW
     * URI and sets NOTIFICATION_ID to 5.
     */
    private void showExternalLinkNotification(JSONObject dataObject, String title, String message, String bigIconURL, String imageUrl, String timeStamp)
    {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("ExternalLink");
            editor.commit();

            System.out.println("ExternalLink data============" + dataObject.getString("ExternalLink"));
            String url = dataObject.getString("ExternalLink");


            // Uri.parse does not validate, so the string is used exactly as received.
            Intent intentAction = new Intent(Intent.ACTION_VIEW, Uri.parse(url));


            intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            NOTIFICATION_ID = 5;
            // The stored value is read again from the JSON, so it matches the URL used in the
            // intent.
            editor.putString("ExternalLink", dataObject.getString("ExternalLink"));
            editor.commit();

            if (TextUtils.isEmpty(bigIconURL))
            {
                showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentAction);
            }
            else
            {
                //   If Url is found, then show the notification with big image
                showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentAction, bigIconURL, imageUrl);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Returns the "challengedata" value with "|" and the current epoch milliseconds appended, for
     * example "abc" becomes "abc|<millis>". Two pushes with the same payload therefore give
     * different strings unless they arrive in the same millisecond. If the key is missing, it
     * returns "".
     */
    private  String getChallengeData(JSONObject dataObject)
    {
        String newChallengeData = "";
        try {
            newChallengeData = dataObject.getString("challengedata");
            newChallengeData = newChallengeData+"|"+System.currentTimeMillis();
        } catch (JSONException e)
        {

        }

        return newChallengeData;
    }

    /**
     * Same as getChallengeData for the "challengeReplyData" key, including the "|" and
     * milliseconds suffix.
     */
    private  String getChallengeReplyData(JSONObject dataObject)
    {
        String newChallengeReplyData = "";
        try {
            newChallengeReplyData = dataObject.getString("challengeReplyData");
            newChallengeReplyData = newChallengeReplyData+"|"+System.currentTimeMillis();
        } catch (JSONException e)
        {

        }

        return newChallengeReplyData;
    }

    /**
     * Returns the raw "internalDeepLinkingData" value, with no timestamp suffix, or "" when the
     * key is absent.
     */
    private  String getInternalDeepLinkingData(JSONObject dataObject)
    {
        String newinternalDeepLinkingData = "";
        try {
            newinternalDeepLinkingData = dataObject.getString("internalDeepLinkingData");
        } catch (JSONException e)
        {

        }

        return newinternalDeepLinkingData;
    }

    /**
     * Returns the raw "updateData" value, with no timestamp suffix, or "" when the key is absent.
     */
    private  String getUpdateData(JSONObject dataObject)
    {
        String newUpdateData = "";
        try {
            newUpdateData = dataObject.getString("updateData");
        } catch (JSONException e)
        {

        }

        return newUpdateData;
    }
    /**
     * Handles the data message
     */
    private void handleDataMessage(JSONObject jsonObject, RemoteMessage remoteMessage)
    {
        // Reads display fields from the data JSON, falling back to the notification payload and
        // then to fixed literals. It then routes on the first routing key present, in the order
        // GooglePlayStore, ExternalLink, challengedata, challengeReplyData,
        // internalDeepLinkingData, updateData.
        System.out.println("=======FireBase handleDataMessage called================"+jsonObject.toString());

        Log.e(TAG, "push json: " + jsonObject.toString());

        try
        {
            System.out.println("jsonData====="+jsonObject.toString());
            System.out.println("00000000000000000000000000");
            // Reset on every message so that a "sound" value from an earlier push does not carry
            // over; the field is static and shared.
            NotificationUtils.soundFileName = "notification";
            System.out.println("Default NotificationUtils.soundFileName==="+NotificationUtils.soundFileName);



            // Fallback order is the data key "title", then the notification payload's title, then
            // the literal "Title". message and bigIconURL follow the same pattern below.
            String title = "Title";
            if (jsonObject.has("title"))
            {
                title = jsonObject.getString("title");
            }
            else if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null)
            {
                Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
                title = remoteMessage.getNotification().getTitle();

            }

            String message = "Message";
            if (jsonObject.has("message"))
            {
                message = jsonObject.getString("message");
            }
            else if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null)
            {
                Log.d(TAG, "Message Notification body/message: " + remoteMessage.getNotification().getBody());
                message = remoteMessage.getNotification().getBody();

            }

            String bigIconURL = "";
            if (jsonObject.has("bigIconURL"))
            {
                bigIconURL = jsonObject.getString("bigIconURL");
            }
            else if (remoteMessage != null && remoteMessage.getNotification() != null && remoteMessage.getNotification().getImageUrl() != null)
            {
                Log.d(TAG, "Message Notification ImageUrl: " + remoteMessage.getNotification().getImageUrl());
                // getImageUrl returns a Uri, so its string form becomes the large icon URL when
                // the data has no "bigIconURL".
                bigIconURL = remoteMessage.getNotification().getImageUrl().toString();
                System.out.println("bigIconURL from remoteMessage.getNotification().getImageUrl() ===="+bigIconURL);
            }


            // The expanded image URL comes only from the data payload and has no
            // notification-payload fallback.
            String imageUrl = "";
            if (jsonObject.has("expandedImageUrl"))
            {
                imageUrl = jsonObject.getString("expandedImageUrl");
            }

            // Without a "timestamp" key, the literal "Timestamp" is passed to the notification.
            String timeStamp = "Timestamp";
            if (jsonObject.has("timestamp"))
            {
                timeStamp = jsonObject.getString("timestamp");
            }

            if (jsonObject.has("sound"))
            {
                String specialSoundFileName = jsonObject.getString("sound");
                System.out.println("Received soundFileName==="+specialSoundFileName);

                // Overrides the default sound name for this message only, until the next message
                // resets it.
                NotificationUtils.soundFileName = specialSoundFileName;
                System.out.println("Changed NotificationUtils.soundFileName==="+NotificationUtils.soundFileName);
            }




            Log.e(TAG, "title: " + title);
            Log.e(TAG, "message: " + message);
            Log.e(TAG, "largeIconUrl: " + bigIconURL);
            Log.e(TAG, "expandedImageUrl: " + imageUrl);
            Log.e(TAG, "timestamp: " + timeStamp);

            // A payload carrying both GooglePlayStore and ExternalLink uses only the Play Store
            // route. Both routes show a notification even when the app is in the foreground.
            if(jsonObject.has("GooglePlayStore"))
            {
                showGooglePlayStoreNotification(jsonObject, title, message, bigIconURL, imageUrl, timeStamp);
            }
            else if(jsonObject.has("ExternalLink"))
            {
                showExternalLinkNotification(jsonObject, title, message, bigIconURL, imageUrl, timeStamp);
            }
            else
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                // Default for every remaining case. It stays -1 for plain background messages and
                // for all foreground messages, which do not change it.
                NOTIFICATION_ID = -1;

                if (NotificationUtils.isAppIsInBackground(getApplicationContext()))
                {
                    // Only the class name of the launcher activity is taken. The intents below
                    // target it explicitly through this ComponentName in the app's own package.
                    Intent LaunchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
                    String className = LaunchIntent.getComponent().getClassName();

                    ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), className);

                    // In the background, only the first matching key is used, in the order
                    // challengedata, challengeReplyData, internalDeepLinkingData, updateData;
                    // anything else is a plain message.
                    if (jsonObject.has("challengedata"))
                    {
                        editor.remove("challengedata");
                        editor.commit();

                        NOTIFICATION_ID = 0;
                        String newChallengeData = getChallengeData(jsonObject);

                        // The value goes in twice: as "PushData" and under the package name plus
                        // ".CHALLENGE". The action uses that same suffixed name, for example
                        // "<package>.CHALLENGE".
                        Intent intentChallengeAction = new Intent().setComponent(componentName);
                        intentChallengeAction.putExtra("message", message);
                        intentChallengeAction.putExtra("PushData", newChallengeData);
                        intentChallengeAction.putExtra(getApplicationContext().getPackageName() + ".CHALLENGE", newChallengeData);
                        intentChallengeAction.setAction(getApplicationContext().getPackageName() + ".CHALLENGE");

                        // getChallengeData is called once, so the saved value, timestamp suffix
                        // included, is identical to the one in the intent extras.
                        editor.putString("challengedata", newChallengeData);
                        editor.commit();

                        if (TextUtils.isEmpty(bigIconURL))
                        {
                            showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentChallengeAction);
                        }
                        else
                        {
                            //   If Url is found, then show the notification with big image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentChallengeAction, bigIconURL, imageUrl);
                        }
                    }
                    else if (jsonObject.has("challengeReplyData"))
                    {
                        editor.remove("challengeReplyData");
                        editor.commit();

                        // This route and the ones below copy the challenge branch, changing only
                        // the key, the suffix and the NOTIFICATION_ID; here the suffix is
                        // ".CHALLENGE_REPLY" and the id is 4.
                        NOTIFICATION_ID = 4;
                        String newChallengeReplyData = getChallengeReplyData(jsonObject);

                        Intent intentChallengeReplyAction = new Intent().setComponent(componentName);
                        intentChallengeReplyAction.putExtra("message", message);
                        intentChallengeReplyAction.putExtra("PushData", newChallengeReplyData);
                        intentChallengeReplyAction.putExtra(getApplicationContext().getPackageName() + ".CHALLENGE_REPLY", newChallengeReplyData);
                        intentChallengeReplyAction.setAction(getApplicationContext().getPackageName() + ".CHALLENGE_REPLY");

                        editor.putString("challengeReplyData", newChallengeReplyData);
                        editor.commit();

                        if (TextUtils.isEmpty(bigIconURL))
                        {
                            showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentChallengeReplyAction);
                        }
                        else
                        {
                            //   If Url is found, then show the notification with big image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentChallengeReplyAction, bigIconURL, imageUrl);
                        }
                    }
                    else if (jsonObject.has("internalDeepLinkingData"))
                    {
                        editor.remove("internalDeepLinkingData");
                        editor.commit();

                        // Internal deep link: suffix ".INTERNAL_DEEPLINKING", id 2, and the value
                        // is stored without a timestamp.
                        NOTIFICATION_ID = 2;
                        String newinternalDeepLinkingData = getInternalDeepLinkingData(jsonObject);

                        Intent intentinternalDeepLinkingAction = new Intent().setComponent(componentName);
                        intentinternalDeepLinkingAction.putExtra("message", message);
                        intentinternalDeepLinkingAction.putExtra("PushData", newinternalDeepLinkingData);
                        intentinternalDeepLinkingAction.putExtra(getApplicationContext().getPackageName() + ".INTERNAL_DEEPLINKING", newinternalDeepLinkingData);
                        intentinternalDeepLinkingAction.setAction(getApplicationContext().getPackageName() + ".INTERNAL_DEEPLINKING");

                        editor.putString("internalDeepLinkingData", newinternalDeepLinkingData);
                        editor.commit();

                        if (TextUtils.isEmpty(bigIconURL))
                        {
                            showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentinternalDeepLinkingAction);
                        }
                        else
                        {
                            //   If Url is found, then show the notification with big image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentinternalDeepLinkingAction, bigIconURL, imageUrl);
                        }

                    }
                    else if (jsonObject.has("updateData"))
                    {
                        editor.remove("updateData");
                        editor.commit();

                        // Update: suffix ".UPDATEGAME", id 1, and the value is stored without a
                        // timestamp.
                        NOTIFICATION_ID = 1;
                        String newUpdateData = getUpdateData(jsonObject);

                        Intent intentUpdateAction = new Intent().setComponent(componentName);
                        intentUpdateAction.putExtra("message", message);
                        intentUpdateAction.putExtra("PushData", newUpdateData);
                        intentUpdateAction.putExtra(getApplicationContext().getPackageName() + ".UPDATEGAME", newUpdateData);
                        intentUpdateAction.setAction(getApplicationContext().getPackageName() + ".UPDATEGAME");

                        editor.putString("updateData", newUpdateData);
                        editor.commit();


                        if (TextUtils.isEmpty(bigIconURL))
                        {
                            showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentUpdateAction);
                        }
                        else
                        {
                            //   If Url is found, then show the notification with big image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentUpdateAction, bigIconURL, imageUrl);
                        }
                    }
                    else
                    {
                        // Plain message: open the launcher activity with the message only
                        Intent intentMessageAction = new Intent().setComponent(componentName);
                        // A plain message carries only "message": no "PushData", no action, and
                        // nothing saved in preferences.
                        intentMessageAction.putExtra("message", message);

                        if (TextUtils.isEmpty(bigIconURL))
                        {
                            showNotificationMessage(getApplicationContext(), title, message, timeStamp, intentMessageAction);
                        }
                        else
                        {
                            //   If Url is found, then show the notification with big image
                            showNotificationMessageWithBigImage(getApplicationContext(), title, message, timeStamp, intentMessageAction, bigIconURL, imageUrl);
                        }
                    }
                }
                else
                {
                    // App is in foreground, pass the data straight to Unity
                    if (jsonObject.has("challengedata"))
                    {
                        // In the foreground, the saved key is removed and not written again, so
                        // the value reaches Unity only through this call and is not persisted.
                        editor.remove("challengedata");
                        editor.commit();

                        // The timestamp suffix is appended here too, so Unity receives
                        // "value|millis" for challenge data.
                        String newChallengeData = getChallengeData(jsonObject);

                        // All four keyed kinds use the same Unity method, "onNewIntent" on
                        // "OnNewIntent", with only the value string and no marker of its kind.
                        UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", newChallengeData);
                    }
                    else if (jsonObject.has("challengeReplyData"))
                    {
                        editor.remove("challengeReplyData");
                        editor.commit();

                        String newChallengeReplyData = getChallengeReplyData(jsonObject);

                        UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", newChallengeReplyData);
                    }
                    else if (jsonObject.has("internalDeepLinkingData"))
                    {
                        editor.remove("internalDeepLinkingData");
                        editor.commit();

                        String newinternalDeepLinkingData = getInternalDeepLinkingData(jsonObject);

                        UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", newinternalDeepLinkingData);
                    }
                    else if (jsonObject.has("updateData"))
                    {
                        editor.remove("updateData");
                        editor.commit();

                        String newUpdateData = getUpdateData(jsonObject);

                        UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", newUpdateData);
                    }
                    else
                    {
                        // Only the plain foreground message plays a sound here; the keyed
                        // foreground branches send their data silently.
                        UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", message);

                        // play notification sound
                        new NotificationUtils(getApplicationContext()).playNotificationSound();
                    }


                }
            }
        }
        catch (JSONException e)
        {
            // Any failure ends handling for this message; preference changes already committed are
            // not rolled back.
            Log.e(TAG, "Json Exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }
}
