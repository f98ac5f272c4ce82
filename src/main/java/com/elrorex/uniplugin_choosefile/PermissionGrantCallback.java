/*
 * Declares a callback receiving whether a single permission check was granted.
 */
package com.elrorex.uniplugin_choosefile;

interface PermissionGrantCallback {
    void onPermissionChecked(Boolean granted);
}
