// Stand-in for the UMeng analytics SDK's event agent (an analytics service, not served here):
// it logs each call under the tag "MobclickAgent".
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onProfileSignIn(String userId) {
        Log.i(TAG, "onProfileSignIn " + userId);
    }

    public static void onProfileSignIn(String provider, String userId) {
        Log.i(TAG, "onProfileSignIn " + provider + " " + userId);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff");
    }
}
