// Stand-in for the Unity engine's player: the game's side of every answer is a log line "gameObject.method(message)"
// under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
