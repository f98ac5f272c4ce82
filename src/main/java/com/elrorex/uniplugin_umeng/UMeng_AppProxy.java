/*
 * At application start, reads the analytics key and log switch from manifest meta-data and the
 * build channel through ChannelReaderUtil, then pre-initializes the analytics SDK. Full init is
 * left to UMengModule.initialize.
 */
package com.elrorex.uniplugin_umeng;

import android.app.Application;
import android.util.Log;

import com.tencent.vasdolly.helper.ChannelReaderUtil;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class UMeng_AppProxy implements UniAppHookProxy {
    String TAG = "UMeng";

    @Override
    public void onCreate(Application app) {
        String apiKey = MetaDataReader.getMetaString(app, "UMENG_APPKEY");
        boolean logEnabled = MetaDataReader.getMetaBoolean(app, "UMENG_LOG_ENABLED", false);
        String channel = ChannelReaderUtil.getChannel(app);
        // A missing or empty channel becomes "default".
        if (channel == null || channel.isEmpty()) {
            channel = "default";
        }
        Log.i(TAG, "preInit apiKey=" + apiKey + " channel=" + channel + " logEnabled=" + logEnabled);
        UMConfigure.setLogEnabled(logEnabled);
        UMConfigure.preInit(app, apiKey, channel);
    }
    @Override
    public void onSubProcessCreate(Application app) {
    }
}
