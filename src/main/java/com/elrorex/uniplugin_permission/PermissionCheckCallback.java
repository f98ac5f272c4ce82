/*
 * Holds the state of one pending permission request: the owning module, the expected request code,
 * the granted and denied lists, the caller's id and its response callback.
 * onRequestPermissionsResult passes all of it, together with the system's answer, to
 * PermissionModule.onCheckPermissionsResult. That method ignores the answer unless its code
 * matches requestCode.
 */
package com.elrorex.uniplugin_permission;

import java.util.List;

public final class PermissionCheckCallback implements PermissionRequestCallback {
    public final PermissionModule module;
    public final int requestCode;
    /**
     * Already holds the permissions that were classified before the dialog; the result handler
     * appends to this list.
     */
    public final List grantedList;
    public final List deniedList;
    public final String id;
    public final PermissionResponseCallback callback;

    public PermissionCheckCallback(PermissionModule module, int requestCode, List grantedList, List deniedList, String id, PermissionResponseCallback callback) {
        this.module = module;
        this.requestCode = requestCode;
        this.grantedList = grantedList;
        this.deniedList = deniedList;
        this.id = id;
        this.callback = callback;
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        PermissionModule.onCheckPermissionsResult(module, requestCode, grantedList, deniedList, id, callback, code, permissions, grantResults);
    }
}
