/*
 * Callback that reports a setup outcome as a Boolean; ListenerAdapter holds one.
 */
package com.elrorex.uniplugin_wakeup;

public interface SetupCallback {
    void onResult(Boolean ret);
}
