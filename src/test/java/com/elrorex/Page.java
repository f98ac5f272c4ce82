/*
 * Test host for plugin modules. It wraps an Activity in a WXSDKInstance, attaches modules to it,
 * and records every global event they fire as a name and a data map at the same index. It also
 * offers a recording script callback and a polling wait, for answers that come from other threads.
 */
package com.elrorex;

import android.app.Activity;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test host: a page instance on an Activity, recording the global events its modules fire. */
public final class Page {
    public final WXSDKInstance instance;
    /**
     * Copy-on-write lists, because modules may fire events from their own threads while the test
     * reads.
     */
    public final List<String> eventNames = new CopyOnWriteArrayList<>();
    public final List<Map<String, Object>> eventData = new CopyOnWriteArrayList<>();

    public Page(Activity activity) {
        instance = new WXSDKInstance(activity);
        // Data is added before the name, so once a name can be seen, its data at the same index is
        // already there.
        instance.setGlobalEventListener((name, data) -> {
            eventData.add(data);
            eventNames.add(name);
        });
    }

    /**
     * Sets both instance fields, whichever one the module reads.
     */
    public <M extends UniModule> M attach(M module) {
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    public int count(String name) {
        // Counts events by exact name, for example the recording events fired so far.
        return (int) eventNames.stream().filter(name::equals).count();
    }

    /** A script callback that records each answer. */
    public static final class Answers implements UniJSCallback {
        /**
         * Holds each answer in order, whether one-shot or keep-alive.
         */
        public final List<Object> values = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        /**
         * Null when no answer has come yet.
         */
        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    /**
     * Polls the condition every 5 ms and fails the test after 10 s; an interrupt also fails it.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each sleep, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
