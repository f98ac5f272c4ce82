/*
 * Holds one static Listener. setListener overwrites it, and getListener returns null until
 * something is set.
 */
package com.elrorex.uniplugin_wakeup;

public abstract class ListenerHolder {
    private static Listener listener;

    public static void setListener(Listener listener) {
        ListenerHolder.listener = listener;
    }

    public static Listener getListener() {
        return listener;
    }

    public interface Listener {

    }
}
