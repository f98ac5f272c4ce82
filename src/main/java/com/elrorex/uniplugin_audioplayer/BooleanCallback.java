/*
 * Callback carrying one Boolean result, used for permission and start outcomes.
 */
package com.elrorex.uniplugin_audioplayer;

public interface BooleanCallback {
    void onResult(Boolean is_accept);
}
