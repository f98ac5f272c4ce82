/*
 * App-start hook for the wakeup plugin. Both methods are empty, so nothing runs at launch or in
 * subprocesses.
 */
package com.elrorex.uniplugin_wakeup;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class Wakeup_AppProxy implements UniAppHookProxy {
    String TAG = "Wakeup";

    @Override
    public void onCreate(Application app) {
    }

    @Override
    public void onSubProcessCreate(Application app) {
    }
}
