/*
 * Declares a receiver for a permission result given as JSON.
 */
package com.elrorex.uniplugin_permission;

import com.alibaba.fastjson.JSONObject;

public interface PermissionResponseCallback {
    void onResult(JSONObject data);
}
