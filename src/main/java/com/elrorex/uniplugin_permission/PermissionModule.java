/*
 * Requests a set of Android permissions for JavaScript and reports which were granted and which
 * denied. requestPermissions needs an Activity and passes to checkPermissions. checkPermissions
 * sorts each permission by status and answers at once when none is undetermined. Otherwise it asks
 * only for the undetermined ones under a fresh request code and stores a PermissionCheckCallback.
 * onRequestPermissionsResult forwards the system answer to that callback, and
 * onCheckPermissionsResult merges it and fires start and end global events around the dialog.
 */
package com.elrorex.uniplugin_permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionModule extends UniModule {

    final String TAG = "permission";

    /**
     * Static, so every module instance shares it. The first request uses 1000, the next 1001, and
     * so on.
     */
    static int globalRequestCode = 1000;

    /**
     * A permission that is held is GRANTED. When it is not held, a true rationale flag means an
     * earlier denial, so the result is DENIED; otherwise it is NOT_DETERMINE. Contexts that are
     * not an AppCompatActivity always give NOT_DETERMINE when the permission is not held.
     */
    static public PermissionStatus checkPermissionStatus(Context context, String permission) {
        boolean status = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        if (status) {
            return PermissionStatus.GRANTED;
        } else {
            if (context instanceof AppCompatActivity) {
                boolean show = ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, permission);
                return show ? PermissionStatus.DENIED : PermissionStatus.NOT_DETERMINE;
            } else {
                return PermissionStatus.NOT_DETERMINE;
            }
        }
    }


    /**
     * Holds one pending request. Starting another replaces it, so only results carrying the newest
     * code are delivered.
     */
    PermissionRequestCallback requestPermissionsCallback;


    public static void onCheckPermissionsResult(PermissionModule module, int requestCode, List grantedList, List deniedList, String id, PermissionResponseCallback callback, int code, String[] permissions, int[] grantResults) {
        // Mismatched codes return before anything changes, which leaves the pending callback
        // stored.
        if (code != requestCode) return;
        module.requestPermissionsCallback = null;

        // Pairs each permission with its result by index; for example, [A, B] with [GRANTED,
        // DENIED] adds A to granted and B to denied.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int r = grantResults[i];
            if (r == PackageManager.PERMISSION_GRANTED) {
                grantedList.add(permission);
            } else {
                deniedList.add(permission);
            }
        }

        JSONObject resultData = new JSONObject();
        resultData.put("id", id);
        resultData.put("granted", grantedList);
        resultData.put("denied", deniedList);

        // The end event fires before the caller's callback, and both receive the same object.
        module.mUniSDKInstance.fireGlobalEventCallback("requestPermissionsEndEvent", resultData);

        callback.onResult(resultData);
    }

    private void checkPermissions(Activity activity, String id, String[] permissions, PermissionResponseCallback callback) {
        List notDeterminedList = new ArrayList();
        List deniedList = new ArrayList();
        List grantedList = new ArrayList();

        for (String permission : permissions) {
            PermissionStatus status = checkPermissionStatus(activity, permission);
            if (status == PermissionStatus.NOT_DETERMINE) {
                notDeterminedList.add(permission);
            } else if (status == PermissionStatus.DENIED) {
                deniedList.add(permission);
            } else {
                grantedList.add(permission);
            }
        }

        // No dialog is needed, so the caller is answered directly and neither global event is
        // fired.
        if (notDeterminedList.isEmpty()) {
            // 不需要弹窗

            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("granted", grantedList);
            data.put("denied", deniedList);

            callback.onResult(data);
            return;
        }

        int uniqueRequestCode = globalRequestCode;
        globalRequestCode += 1;

        Log.d(TAG, "checkPermissions uniqueRequestCode:" + uniqueRequestCode);

        // The pending callback is stored before the request is made, so the system answer finds
        // it.
        requestPermissionsCallback = new PermissionCheckCallback(this, uniqueRequestCode, grantedList, deniedList, id, callback);

        Log.i(TAG, "requestPermissions" + notDeterminedList + uniqueRequestCode);

        // Only undetermined permissions are requested; permissions already granted or denied stay
        // in their lists and are merged with the answer later.
        ActivityCompat.requestPermissions(activity, (String[])notDeterminedList.toArray(new String[0]), uniqueRequestCode);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("id", id);
        data.put("notDetermined", notDeterminedList);
        data.put("denied", deniedList);
        data.put("granted", grantedList);

        mUniSDKInstance.fireGlobalEventCallback("requestPermissionsStartEvent", data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only one request is tracked, and the callback itself discards answers with a different
        // code.
        if (requestPermissionsCallback != null) {
            requestPermissionsCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @UniJSMethod(uiThread = false)
    public void requestPermissions(String id, String[] permissions, UniJSCallback callback) {
        Log.i(TAG, "requestPermissions: id=" + id + " permissions=" + Arrays.toString(permissions));

        // An empty permission array, or a context that is not an Activity, ends the call without
        // invoking the callback.
        if (permissions.length == 0)  return;

        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();
        checkPermissions(activity, id, permissions, callback::invoke);
    }
}
