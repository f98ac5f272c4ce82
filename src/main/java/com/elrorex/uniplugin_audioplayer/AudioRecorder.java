/*
 * Captures microphone audio, brings it to 16 kHz mono, encodes it into Opus packets and passes
 * them, Base64-encoded, to a PacketListener together with a volume level. startRecording checks or
 * requests the record permission. startRecordingCore then picks a capture rate, builds the
 * AudioRecord and the Opus encoder, and starts a thread running recordLoop. That loop reads PCM,
 * resamples it when the device did not accept 16 kHz, buffers it into whole 960-sample chunks and
 * encodes each chunk. stopRecording clears the recording flag, waits for the thread and releases
 * the recorder.
 */
package com.elrorex.uniplugin_audioplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioRecorder {
    static String logTag = "AudioRecorder";
    private final int sampleRate = 16000;

    private volatile boolean recording = false;

    private OpusEncoder opusEncoder;

    private AudioRecord audioRecord;
    private Thread recordingThread;

    PacketListener packetListener;

    /**
     * Collects resampled 16 kHz samples between reads when capture runs at another rate;
     * resampleBufferLength counts the valid prefix.
     */
    private short[] resampleBuffer;
    private int resampleBufferLength;
    /**
     * True when the AudioRecord itself runs at 16 kHz, so recordLoop skips resampling and
     * buffering.
     */
    private boolean capturesAtSampleRate;

    private int frameSampleSize;
    private int frameByteSize;
    private int opusChunkSize;

    public AudioRecorder() {
        // At 16000 Hz, 0.06 s gives frameSampleSize 960 samples and frameByteSize 1920 bytes.
        // opusChunkSize is also 960 and serves both as the samples per Opus frame and as the byte
        // capacity for one encoded packet.
        frameSampleSize = (int) (0.06d * sampleRate);
        frameByteSize = frameSampleSize * 2;
        opusChunkSize = (int) (0.06d * sampleRate);

        Log.i(logTag, "Initial, frameSampleSize:" + frameSampleSize + " frameByteSize:" + frameByteSize);
    }

    public void setPacketListener(PacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * Splits the samples into 960-sample frames, zero-pads the last one, and encodes each frame
     * into its own packet. Example: 2000 samples give frames at 0, 960 and 1920, and the last 80
     * samples get 880 zeros, so three packets. Empty input yields an empty array.
     * createOpusEncoder must have run first.
     */
    public byte[][] encodeToOpusPackets(short[] pcmSamples) throws OpusException {
        List<byte[]> opusPackets = new ArrayList<>();
        byte[] buffer = new byte[opusChunkSize];
        for (int offset = 0; offset < pcmSamples.length; offset += opusChunkSize) {
            short[] frame = copyShortRange(pcmSamples, offset, opusChunkSize);
            if (frame.length < opusChunkSize) {
                frame = padWithSilence(frame, opusChunkSize - frame.length);
            }
            // The buffer is reused for every frame; copying out encodedLen bytes keeps each packet
            // separate.
            int encodedLen = opusEncoder.encode(frame, 0, frameSampleSize, buffer, 0, opusChunkSize);
            byte[] packet = new byte[encodedLen];
            System.arraycopy(buffer, 0, packet, 0, encodedLen);
            opusPackets.add(packet);
        }

        return toByteArrayArray(opusPackets);
    }

    public String[] encodeToBase64Packets(short[] pcmSamples) throws OpusException {
        byte[][] opusPackets = encodeToOpusPackets(pcmSamples);
        String[] base64Strings = new String[opusPackets.length];
        for (int i = 0; i < opusPackets.length; i++) {
            base64Strings[i] = AudioUtils.encodeBase64(opusPackets[i]);
        }
        return base64Strings;
    }

    /**
     * Builds a 16 kHz mono encoder forced to CELT-only mode; on failure it only logs and leaves
     * opusEncoder as it was.
     */
    public void createOpusEncoder() {
        try {
            opusEncoder = new OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            opusEncoder.setForceMode(OpusMode.MODE_CELT_ONLY);
        } catch (OpusException e) {
            Log.e(logTag, "Renew opus encoder: " + e.getMessage());
        }
    }

    public static byte[][] toByteArrayArray(List<byte[]> list) {
        byte[][] result = new byte[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * No-op unless recording; otherwise blocks until the recording thread has exited, and only
     * then releases the recorder that thread reads.
     */
    public void stopRecording() {
        if (recording) {
            Log.d(logTag, "stopRecording");
            // Cleared before stop, so the loop leaves after its current read instead of reading
            // again; join then waits for that.
            recording = false;
            if (audioRecord != null) {
                audioRecord.stop();
            }

            if (recordingThread != null) {
                try {
                    recordingThread.join();
                } catch (InterruptedException e) {
                    Log.e(logTag, "stopRecording", e);
                }
            }

            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
    }


    /**
     * Returns a new array holding the input followed by silenceSamples zeros.
     */
    public static short[] padWithSilence(short[] sampleBuffer, int silenceSamples) {
        int newLength = sampleBuffer.length + silenceSamples;
        short[] paddedBuffer = new short[newLength];

        System.arraycopy(sampleBuffer, 0, paddedBuffer, 0, sampleBuffer.length);

        for (int i = sampleBuffer.length; i < newLength; i++) {
            paddedBuffer[i] = 0;
        }

        return paddedBuffer;
    }

    /**
     * Copies up to length samples starting at offset and stops at the end of the input: offset
     * 1920 and length 960 on 2000 samples gives 80.
     */
    public static short[] copyShortRange(short[] input, int offset, int length) {
        if (offset + length > input.length) {
            length = input.length - offset;
        }

        short[] result = new short[length];
        System.arraycopy(input, offset, result, 0, length);

        return result;
    }


    /**
     * Reports false at once if already recording. Otherwise the result arrives through completion,
     * right away if permission is already held, or later from the permission dialog.
     */
    public void startRecording(Activity activity, BooleanCallback completion) {
        if (recording) {
            Log.d(logTag, "startRecording isRecording");
            completion.onResult(false);
            return;
        }

        requestRecordPermission(activity, granted -> onRecordPermissionResult(completion, granted));
    }

    private void onRecordPermissionResult(BooleanCallback completion, Boolean granted) {
        if (!granted) {
            Log.d(logTag, "startRecording not granted");

            completion.onResult(false);
            return;
        }

        completion.onResult(startRecordingCore());
    }

    /**
     * Tries 16 kHz first, then the device's native output rate, and keeps the first rate for which
     * AudioRecord.getMinBufferSize is positive; for an unsupported configuration the platform
     * returns a negative error code. Returns false if neither rate works or construction fails.
     */
    private boolean startRecordingCore() {
        int systemSampleRate = 0;
        int minBufferSizeInBytes = 0;

        int[] supportedRates = new int[]{sampleRate, AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM)};

        for (int rate : supportedRates) {
            minBufferSizeInBytes = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSizeInBytes > 0) {
                systemSampleRate = rate;
                break;
            }
        }

        if (systemSampleRate == 0) {
            Log.e(logTag, "no any supported sample rates");
            return false;
        }

        Log.d(logTag, "startRecordingCore systemSampleRate:" + systemSampleRate + " minBufferSizeInBytes:" + minBufferSizeInBytes);

        // The resampling path runs only when capture does not already run at 16 kHz.
        capturesAtSampleRate = (systemSampleRate == sampleRate);
        // The encoder always runs at 16 kHz, whatever the capture rate.
        createOpusEncoder();

        if (!capturesAtSampleRate) {
            // Holds a leftover shorter than one chunk plus the resampled output of the next read;
            // the length restarts at zero on each start.
            resampleBuffer = new short[frameSampleSize + minBufferSizeInBytes];
            resampleBufferLength = 0;
        }

        try {
            // The capture buffer is the minimum plus one 1920-byte frame of headroom.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    systemSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSizeInBytes + frameByteSize
            );

            audioRecord.startRecording();

            // At 16 kHz each read is 1920 bytes, exactly one 960-sample chunk, so no buffering is
            // needed; otherwise reads are minBufferSizeInBytes long and chunking happens after
            // resampling.
            int readSizeInBytes = capturesAtSampleRate ? frameByteSize : minBufferSizeInBytes;
            int recordSampleRate = systemSampleRate;

            // Set before the thread starts, so its loop cannot see false and end at once.
            recording = true;
            recordingThread = new Thread(() -> runRecordingThread(recordSampleRate, readSizeInBytes));
            recordingThread.start();

        } catch (Exception e) {
            Log.e(logTag, "startRecording error: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }

            return false;
        }

        return true;
    }

    /**
     * Static, so it can be called without a recorder. If permission is not yet held, it installs a
     * listener in AudioUtils and requests permission with code 1001. Completion runs only after
     * the host forwards the result through AudioUtils.dispatchPermissionResult. A later request
     * replaces a listener that is still pending.
     */
    public static void requestRecordPermission(Activity activity, BooleanCallback completion) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // 如果已经授权，直接执行录音代码
            completion.onResult(true);
        } else {
            // 如果没有授权，请求录音权限
            AudioUtils.setPermissionListener((requestCode, permissions, grantResults) -> handlePermissionResult(completion, requestCode, permissions, grantResults));

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1001);
        }
    }

    private static void handlePermissionResult(BooleanCallback completion, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored and leave the listener in place; a matching
        // result clears it, so it runs once.
        if (requestCode == 1001) {
            AudioUtils.setPermissionListener(null);

            // An interrupted request delivers empty results; treat it as denied
            int result = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;

            Log.d(logTag, "requestPermissions result:" + result);

            completion.onResult(result == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void runRecordingThread(int systemSampleRate, int minBufferSizeInBytes) {
        recordLoop(systemSampleRate, minBufferSizeInBytes);
    }

    /**
     * Maps the mean absolute amplitude to a level from 0 to 100; null or empty input gives 0.
     */
    public int computeVolume(short[] pcmSamples) {
        if (pcmSamples == null || pcmSamples.length == 0) {
            return 0;
        }

        long sum = 0;
        for (int i = 0; i < pcmSamples.length; i++) {
            sum += Math.abs(pcmSamples[i]);
        }
        return toVolumeLevel(sum, pcmSamples.length);
    }

    /**
     * Below 1251 the level is linear, average/1250*10, so 625 gives 5 and 1250 gives 10. From 1251
     * up it is 100*(log10(average/10000)+1), held to 0..100: 1251 gives about 9.7, rounded to 10;
     * 10000 gives 100; 20000 gives about 130, held to 100.
     */
    private int toVolumeLevel(double sum, double n) {
        double average = sum / n;
        if (Double.isNaN(average)) {
            average = 0.0;
        }

        if (average < 1251) {
            return (int) Math.round(average / 1250 * 10);
        } else {
            average = 100.0 * (Math.log10(average / 10000) + 1);
            average = Math.max(0.0, Math.min(100.0, average));
            return (int) Math.round(average);
        }
    }

    /**
     * Runs on the recording thread until recording is cleared. The second argument is the read
     * size in bytes, halved to a count of shorts. Each positive read is copied out of the reused
     * buffer before anything else is done with it.
     */
    public void recordLoop(int systemSampleRate, int minBufferSizeInBytes) {
        int bufferSize = minBufferSizeInBytes / 2;
        short[] buffer = new short[bufferSize];

        while (recording) {
            int samplesRead = audioRecord.read(buffer, 0, buffer.length);
            if (samplesRead > 0) {
                short[] pcmSamples = Arrays.copyOfRange(buffer, 0, samplesRead);
                // Off-rate capture is resampled to 16 kHz and appended after the leftover.
                // Example: 180 samples left plus 1920 new ones make 2100, so 1920 are encoded and
                // 180 move to the front.
                if (!capturesAtSampleRate) {
                    short[] outputBuffer = AudioResampler.resample(pcmSamples, systemSampleRate, sampleRate);
                    System.arraycopy(outputBuffer, 0, resampleBuffer, resampleBufferLength, outputBuffer.length);

                    resampleBufferLength += outputBuffer.length;

                    // Only whole chunks are encoded; the remainder stays buffered
                    if (resampleBufferLength >= opusChunkSize) {
                        int dataToCopy = (resampleBufferLength / opusChunkSize) * opusChunkSize;

                        pcmSamples = Arrays.copyOfRange(resampleBuffer, 0, dataToCopy);

                        int remainingData = resampleBufferLength - dataToCopy;
                        if (remainingData > 0) {
                            System.arraycopy(resampleBuffer, dataToCopy, resampleBuffer, 0, remainingData);
                            resampleBufferLength -= dataToCopy;
                        } else {
                            resampleBufferLength = 0;
                        }
                    } else {
                        pcmSamples = null;
                    }
                }

                if (pcmSamples != null) {
                    try {
                        String[] opusBase64Packets = encodeToBase64Packets(pcmSamples);

                        // Volume is taken over the unpadded samples that were just encoded.
                        int volume = computeVolume(pcmSamples);

                        if (packetListener != null) {
                            packetListener.onPacket(opusBase64Packets, volume);
                        }
                    } catch (Exception e) {
                        Log.e(logTag, "encode to opus error: " + e.getMessage());
                    }
                }
            }
        }
    }
}
