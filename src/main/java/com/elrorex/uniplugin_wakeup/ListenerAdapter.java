/*
 * Adapts a SetupCallback to ListenerHolder.Listener by simply storing it.
 */
package com.elrorex.uniplugin_wakeup;

public final class ListenerAdapter implements ListenerHolder.Listener {
    public final SetupCallback callback;

    public ListenerAdapter(SetupCallback callback) {
        this.callback = callback;
    }
}
