/*
 * Registers ZhimiBLEModule with the Weex engine under the name "Zhimi-BLE" when the app process is
 * created, which is the name JavaScript uses to load it; sub-processes register nothing.
 */
package com.example.zhimible;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class zhimiBLEAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("Zhimi-BLE", ZhimiBLEModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
