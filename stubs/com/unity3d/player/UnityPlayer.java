// Stand-in for the Unity engine's UnityPlayer, which is not here: UnitySendMessage writes the
// object, the method and the text that the engine would receive to the log.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.d("UnityPlayer", gameObject + " " + method + " " + text);
    }
}
