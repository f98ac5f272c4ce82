/*
 * Exposes the audio player and recorder to uni-app JavaScript as module methods and passes their
 * results and events back. initPlayer must be called first, because every method except
 * checkRecordingPermission uses player or recorder. Playback and recording do not run together:
 * starting one stops the other. Playback end and recorded packets reach JavaScript as global
 * events, and the host's permission results are forwarded to AudioUtils.
 */
package com.elrorex.uniplugin_audioplayer;

import android.app.Activity;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class HZAudioPlayer extends UniModule {
    String TAG = "HZAudioPlayer";

    AudioPlayer player;
    AudioRecorder recorder;

    /**
     * Returns null when the instance has no context; any context that is not an Activity fails the
     * cast.
     */
    private Activity getContextActivity() {
        if (mUniSDKInstance.getContext() != null) {
            return (Activity) mUniSDKInstance.getContext();
        }

        return null;
    }

    @UniJSMethod(uiThread = false)
    public void checkRecordingPermission(final UniJSCallback callback) {
        AudioRecorder.requestRecordPermission(getContextActivity(), result -> {
            if (callback != null) {
                callback.invoke(result);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void destroy() {
        player.stopPlayback();
        recorder.stopRecording();
    }

    @UniJSMethod(uiThread = false)
    public void initPlayer(int sampleRate, int channel, final UniJSCallback callback) {
        // The listeners turn playback end into audioPlayer-onPlayFinished with result true, and
        // each recorded batch into audioPlayer-onRecording with volume and packets.
        player = new AudioPlayer(sampleRate);
        player.setFinishedListener(() -> {
            Map<String, Object> data = new HashMap<>();
            data.put("result", true);
            mUniSDKInstance.fireGlobalEventCallback("audioPlayer-onPlayFinished", data);
        });

        // 初始化录音器
        recorder = new AudioRecorder();
        // 设置状态监听器
        recorder.setPacketListener((opusPackets, volume) -> {
            // 触发自定义事件
            Map<String, Object> data = new HashMap<>();
            data.put("volume", volume);
            data.put("packets", opusPackets);
            mUniSDKInstance.fireGlobalEventCallback("audioPlayer-onRecording", data);
        });
        if (callback != null) {
            callback.invokeAndKeepAlive(true);
        }
    }

    @UniJSMethod(uiThread = false)
    public void markReceiveCompleted() {
        player.markReceiveCompleted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets a pending requestRecordPermission call see the dialog's outcome.
        AudioUtils.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod(uiThread = false)
    public void receiveOpusBase64String(String base64, Boolean resetDecoder) {
        player.receiveOpusData(base64, resetDecoder);
    }

    @UniJSMethod(uiThread = false)
    public void startPlaying(final UniJSCallback callback) {
        boolean ret = false;
        try {
            // Recording is stopped before playback starts; any exception is logged and reported as
            // false.
            recorder.stopRecording();
            player.startPlayback();
            ret = true;
        } catch (Exception e) {
            Log.e(TAG, "startPlaying error", e);
        }
        if (callback != null) {
            callback.invoke(ret);
        }
    }

    @UniJSMethod(uiThread = false)
    public void startRecording(final UniJSCallback callback) {
        // Playback is stopped before the permission check; the callback receives the recorder's
        // start result.
        player.stopPlayback();

        Activity activity = getContextActivity();
        recorder.startRecording(activity, result -> {
            if (callback != null) {
                callback.invoke(result);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void stopPlaying(final UniJSCallback callback) {
        player.stopPlayback();

        if (callback != null) {
            callback.invoke(true);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopRecording(final UniJSCallback callback) {
        recorder.stopRecording();

        if (callback != null) {
            callback.invoke(true);
        }
    }
}
