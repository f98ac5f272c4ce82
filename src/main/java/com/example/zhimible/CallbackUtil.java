/*
 * Wraps a result in a fastjson object and hands it to a Weex JS callback. The object holds code or
 * type, plus data when it is not null. invoke ends the callback, while invokeAndKeepAlive keeps it
 * open for further results.
 */
package com.example.zhimible;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;

public class CallbackUtil {

    /**
     * 给通道回调数据，且销毁通道
     */
    public static void onCallback(int code, Object object, JSCallback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            // A null object leaves out the data key entirely, so the JS side gets no data field.
            if (object != null)
                result.put("data", object);
            callback.invoke(result);
        }
    }


    /**
     * 通道回调数据，保持通道开启
     */
    public static void onKeepAliveCallback(String type, Object object, JSCallback callback) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", type);
            if (object != null)
                result.put("data", object);
            // Logs every keep-alive result before sending it.
            Log.d("~~~~~~~~", String.valueOf(result));
            callback.invokeAndKeepAlive(result);
        }
    }

    public static void onKeepAliveCallbacks(String type, Object object, List<JSCallback> callbacks){
        // A null or empty list sends nothing. Each callback gets its own JSONObject, built by
        // onKeepAliveCallback.
        if(callbacks != null && callbacks.size() > 0) {
            for (JSCallback c : callbacks){
                onKeepAliveCallback(type,object,c);
            }
        }
    }

    /**
     * 给通道回调数据，且销毁通道
     */
    public static void onCallback(String type, Object object, JSCallback callback) {
        // Same as the int overload, except the result is keyed by type.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", type);
            if (object != null)
                result.put("data", object);
            callback.invoke(result);
        }
    }
}
