/*
 * Enumerates the three statuses that checkPermissionStatus can return.
 */
package com.elrorex.uniplugin_permission;

public enum PermissionStatus {
    GRANTED,
    DENIED,
    NOT_DETERMINE,
}
