/*
 * Declares a receiver for the system's permission request result.
 */
package com.elrorex.uniplugin_permission;

public interface PermissionRequestCallback {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
