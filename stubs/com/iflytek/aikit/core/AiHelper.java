// Stand-in for iFlytek AIKit's engine (an on-device wake-word engine, not served here). It keeps
// the init params; in a session, a written 16-bit little-endian frame whose mean absolute level
// passes WAKE_LEVEL is reported to the ability's listener, with text built from that frame.
package com.iflytek.aikit.core;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AiHelper {
    private static final String TAG = "AiHelper";
    static final int WAKE_LEVEL = 2000;
    private static final AiHelper INSTANCE = new AiHelper();

    private final Map<String, AiListener> listeners = new ConcurrentHashMap<>();
    private volatile BaseLibrary.Params params;

    public static AiHelper getInst() {
        return INSTANCE;
    }

    public void setLogInfo(LogLvl level, int mode, String path) {
        Log.i(TAG, "setLogInfo " + level + " " + mode + " " + path);
    }

    public int init(Context context, BaseLibrary.Params params) {
        this.params = params;
        Log.i(TAG, "init " + params);
        return 0;
    }

    public void registerListener(String ability, AiListener listener) {
        listeners.put(ability, listener);
    }

    /** Opens a session of an ability; null until init has run. */
    public AiHandle start(String ability) {
        return params == null ? null : new AiHandle(ability);
    }

    public int write(byte[] pcm, AiHandle handle) {
        if (handle == null || !handle.open) {
            return -1;
        }
        int samples = pcm.length / 2;
        long sum = 0;
        for (int i = 0; i < samples; i++) {
            sum += Math.abs((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        long level = samples == 0 ? 0 : sum / samples;
        AiListener listener = listeners.get(handle.ability);
        if (level > WAKE_LEVEL && listener != null) {
            listener.onResult(handle, "{\"ability\":\"" + handle.ability + "\",\"level\":" + level + ",\"samples\":" + samples + "}");
        }
        return 0;
    }

    public int end(AiHandle handle) {
        if (handle != null) {
            handle.open = false;
        }
        return 0;
    }
}
