// Stand-in for the UMeng analytics SDK's configuration (an analytics service, not served here):
// it keeps what the app configures and logs each call under the tag "UMConfigure".
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";
    public static final int DEVICE_TYPE_PHONE = 1;

    public static String sAppkey;
    public static String sChannel;

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void preInit(Context context, String appkey, String channel) {
        sAppkey = appkey;
        sChannel = channel;
        Log.i(TAG, "preInit " + appkey + " " + channel);
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        Log.i(TAG, "submitPolicyGrantResult " + granted);
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i(TAG, "init " + appkey + " " + channel + " " + deviceType);
    }
}
