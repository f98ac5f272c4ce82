package com.elrorex.uniplugin_wakeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.iflytek.aikit.core.AiHandle;
import com.iflytek.aikit.core.AiHelper;

import java.util.Arrays;

/**
 * The wake-up plugin's core: captures 16 kHz mono PCM16 on its own thread, writes every frame into
 * an AIKit wake-up session and hands each result's text to the ResultListener.
 */
public class WakeupCore {
    static String TAG = "WakeupCore";
    static final String ABILITY_ID = "e867a88f2";  // 唤醒
    static final int SAMPLE_RATE = 16000;
    // 40 ms of 16-bit mono audio.
    static final int FRAME_BYTES = SAMPLE_RATE / 25 * 2;
    static final int REQUEST_CODE = 1002;

    private volatile ResultListener resultListener;
    private volatile boolean listening = false;
    private AudioRecord audioRecord;
    private AiHandle session;
    private Thread captureThread;

    /**
     * Readies the engine for the wake-up ability; AiHelper.init must have run.
     */
    public void init(Context context) {
        AiHelper.getInst().registerListener(ABILITY_ID, (handle, text) -> {
            ResultListener listener = resultListener;
            if (listener != null) {
                listener.onText(text);
            }
        });
    }

    /**
     * Attaches the listener and starts listening unless already listening.
     */
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
        if (!listening) {
            start();
        }
    }

    private void start() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, FRAME_BYTES));
        session = AiHelper.getInst().start(ABILITY_ID);
        audioRecord.startRecording();
        listening = true;
        captureThread = new Thread(this::captureLoop, "wakeup-capture");
        captureThread.start();
    }

    private void captureLoop() {
        byte[] frame = new byte[FRAME_BYTES];
        while (listening) {
            int read = audioRecord.read(frame, 0, frame.length);
            if (read > 0) {
                AiHelper.getInst().write(Arrays.copyOf(frame, read), session);
            }
        }
    }

    /**
     * Ends capture and the engine session; a later setResultListener listens again.
     */
    public void stop() {
        if (!listening) {
            return;
        }
        listening = false;
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "stop", e);
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        AiHelper.getInst().end(session);
        session = null;
    }

    /**
     * Answers true at once when RECORD_AUDIO is held; otherwise asks for it, and the answer comes
     * through dispatchPermissionResult.
     */
    public static void requestPermission(Activity activity, SetupCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        ListenerHolder.setListener(new ListenerAdapter(callback));
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
    }

    static void dispatchPermissionResult(int requestCode, int[] grantResults) {
        ListenerHolder.Listener pending = ListenerHolder.getListener();
        if (requestCode != REQUEST_CODE || !(pending instanceof ListenerAdapter)) {
            return;
        }
        ListenerHolder.setListener(null);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        ((ListenerAdapter) pending).callback.onResult(granted);
    }
}
