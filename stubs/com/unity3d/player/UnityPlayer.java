// Stand-in for the Unity engine's UnityPlayer, which the game brings: it only logs each message
// (tag "Unity") that the plug-in sends to a game object, so that a reader or a test sees it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
