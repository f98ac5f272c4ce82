/*
 * Keeps one static permission-result listener, which host code reaches through
 * dispatchPermissionResult. Also wraps Base64 so that it works below API 26 through
 * android.util.Base64.
 */
package com.elrorex.uniplugin_audioplayer;

import android.os.Build;

import java.util.Base64;

public abstract class AudioUtils {
    public interface PermissionResultListener {
        void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private static PermissionResultListener permissionListener;

    public static void setPermissionListener(PermissionResultListener listener) {
        permissionListener = listener;
    }

    /**
     * Does nothing when no listener is installed, so a result with no pending request is dropped.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionListener != null) {
            permissionListener.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static byte[] decodeBase64(String base64) {
        // java.util.Base64 exists only from API 26; older versions decode with android.util.Base64
        // in DEFAULT mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(base64);
        } else {
            return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        }
    }

    public static String encodeBase64(byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(data);
        } else {
            // NO_WRAP leaves out line breaks, so output matches the API 26+ path.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }
    }
}
