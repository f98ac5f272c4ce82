// Stand-in for the uni-app runtime's page instance (a host program served by no registry).
package com.taobao.weex;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * One page: its Activity, and the global events that modules fire towards its script, handed to
 * the listener that the host sets.
 */
public class WXSDKInstance {
    private final Context context;
    private volatile BiConsumer<String, Map<String, Object>> globalEventListener;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setGlobalEventListener(BiConsumer<String, Map<String, Object>> listener) {
        globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        BiConsumer<String, Map<String, Object>> listener = globalEventListener;
        if (listener != null) {
            listener.accept(eventName, params);
        }
    }
}
