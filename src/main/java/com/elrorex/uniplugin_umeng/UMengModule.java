/*
 * Exposes analytics calls to script. initialize completes SDK setup using the app key and channel
 * already held in UMConfigure's static fields, so it does not read meta-data again. The other two
 * methods pass profile sign-in and sign-off straight to MobclickAgent.
 */
package com.elrorex.uniplugin_umeng;

import android.app.Activity;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class UMengModule extends UniModule {
    String TAG = "UMeng";

    @UniJSMethod(uiThread = false)
    public void initialize(Boolean isPolicyGrant) {
        // Nothing happens when there is no instance or its context is not an Activity.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity)mUniSDKInstance.getContext();
            // Only a grant is reported. False or no flag submits no refusal, and init still runs.
            if (Boolean.TRUE.equals(isPolicyGrant)) {
                UMConfigure.submitPolicyGrantResult(activity, true);
            }
            Log.i(TAG, "initialize isPolicyGrant=" + isPolicyGrant + " sAppkey=" + UMConfigure.sAppkey + " sChannel=" + UMConfigure.sChannel);
            UMConfigure.init(activity, UMConfigure.sAppkey, UMConfigure.sChannel, UMConfigure.DEVICE_TYPE_PHONE, "");
        }
    }

    @UniJSMethod(uiThread = false)
    public void onProfileSignIn(String provider, String userID) {
        // A null or empty provider selects the one-argument overload, so userID is recorded
        // without a provider.
        if (provider != null && !provider.isEmpty()) {
            MobclickAgent.onProfileSignIn(provider, userID);
        } else {
            MobclickAgent.onProfileSignIn(userID);
        }
    }

    @UniJSMethod(uiThread = false)
    public void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }
}
