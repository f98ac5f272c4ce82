/*
 * Connects a WakeupCore to script. initialize asks for permission through WakeupCore; once
 * permission is granted, setup reads the AIKit credentials, initializes the SDK and creates the
 * core that the other methods share. startListening turns results into the global WakeupOnResult
 * event, and stopListening and destroy stop the core. Before initialize, the listening methods
 * report false.
 */
package com.elrorex.uniplugin_wakeup;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.iflytek.aikit.core.AiHelper;
import com.iflytek.aikit.core.BaseLibrary;
import com.iflytek.aikit.core.LogLvl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WakeupModule extends UniModule {
    String TAG = "Wakeup";

    // aikit init para
    private static final String ABILITYID = "e867a88f2";  // 唤醒

    /**
     * Stays null until setup succeeds. After that it stays set, even after destroy, so a later
     * initialize answers true without running setup again.
     */
    private WakeupCore core = null;

    /**
     * Casts without a type check; initialize calls it only after confirming that the context is an
     * Activity.
     */
    private Activity getContextActivity() {
        if (mUniSDKInstance.getContext() != null) {
            return (Activity)mUniSDKInstance.getContext();
        }
        return  null;
    }

    private Boolean setup(Context activity) {
        String appID = AppMetaData.getMetaString(activity, "AIKIT_APP_ID");
        String apiKey = AppMetaData.getMetaString(activity,"AIKIT_API_KEY");
        String apiSecret = AppMetaData.getMetaString(activity,"AIKIT_API_SECRET");
        Log.i(TAG, "Init AIKIT plugin, appID:" + appID);
        // A missing appID ends setup before any SDK call, so the caller gets false. The key and
        // secret are not checked.
        if (appID == null || appID.isEmpty()) {
            return false;
        }

        File filesDir = activity.getFilesDir();
        String filesDirPath = filesDir.getAbsolutePath();
        Log.i(TAG, "filesDirPath:" + filesDirPath);

        File logFile = new File(filesDirPath, "aeeLog.tx");
        // Only error-level SDK logs are written, to a file in the app's private files directory.
        AiHelper.getInst().setLogInfo(LogLvl.ERROR, 1, logFile.getAbsolutePath());
        BaseLibrary.Params params = BaseLibrary.Params.builder()
                .appId(appID)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .ability(ABILITYID)
                .workDir(filesDirPath)
                .build();
        AiHelper.getInst().init(activity, params);

        // create the wakeup core once the SDK is initialized
        core = new WakeupCore();
        core.init(activity);

        // True means only that appID was present; nothing returned by the SDK calls is checked.
        return true;
    }

    @UniJSMethod(uiThread = false)
    public void destroy(UniJSCallback callback) {
        Log.d(TAG, "destroy core");
        if (core != null) {
            core.stop();
        }
        // Reports true whether or not a core existed.
        callback.invoke(true);
    }

    @UniJSMethod(uiThread = false)
    public void initialize(UniJSCallback callback) {
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = getContextActivity();

            if (core != null) {
                callback.invoke(true);
                return;
            }
            // The callback is answered inside this lambda: false if permission is refused,
            // otherwise the result of setup.
            WakeupCore.requestPermission(activity, (granted) -> {
                if (!granted) {
                    Log.d(TAG, "startRecording not granted");
                    callback.invoke(false);
                    return;
                }
                callback.invoke(setup(activity));
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the request code and grant results to WakeupCore, which made the permission
        // request in initialize.
        WakeupCore.dispatchPermissionResult(requestCode, grantResults);
    }

    @UniJSMethod(uiThread = false)
    public void startListening(UniJSCallback callback) {
        if (core == null) {
            Log.e(TAG, "startListening core is null");
            callback.invoke(false);
            return;
        }
        // Each text from the core becomes a WakeupOnResult global event, carried in the params map
        // under resultStr.
        core.setResultListener((resultStr)->{
            Map<String, Object> params = new HashMap<>();
            params.put("resultStr", resultStr);
            mUniSDKInstance.fireGlobalEventCallback("WakeupOnResult", params);
        });

        callback.invoke(true);
    }

    @UniJSMethod(uiThread = false)
    public void stopListening(UniJSCallback callback) {
        Log.d(TAG, "stopListening");

        if (core == null) {
            Log.e(TAG, "stopListening core is null");
            callback.invoke(false);
            return;
        }
        core.stop();
        callback.invoke(true);
    }
}
