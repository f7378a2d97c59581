// Stand-in for the NetEase online SDK: each lifecycle call is logged under its own name with the tag "NEOnlineHelper".
package com.netease.nusdk.helper;

import android.app.Activity;
import android.util.Log;

public class NEOnlineHelper
{
    private static final String TAG = "NEOnlineHelper";

    public static void onCreate(Activity activity) { Log.d(TAG, "onCreate"); }

    public static void onStop(Activity activity) { Log.d(TAG, "onStop"); }

    public static void onResume(Activity activity) { Log.d(TAG, "onResume"); }

    public static void onPause(Activity activity) { Log.d(TAG, "onPause"); }

    public static void onRestart(Activity activity) { Log.d(TAG, "onRestart"); }

    public static void onDestroy(Activity activity) { Log.d(TAG, "onDestroy"); }
}
