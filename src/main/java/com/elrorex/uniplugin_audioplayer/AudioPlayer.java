/*
 * Plays a stream of mono 16-bit audio packets, given as Opus or raw PCM, through an Android
 * AudioTrack and reports when all of it has been heard. Callers queue packets with receiveOpusData
 * while a background PlaybackThread polls the queue, decodes Opus, writes PCM to the track and
 * moves the track's notification marker to the total number of samples written. startPlayback must
 * run before any packet is accepted, because receiveOpusData drops data while playing is false.
 * markReceiveCompleted queues an empty packet that ends the thread, and the finished listener
 * fires once both that mark is set and the marker has been reached.
 */
package com.elrorex.uniplugin_audioplayer;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    private final int sampleRate;
    /**
     * Unbounded queue that hands packets from caller threads to the playback thread; startPlayback
     * and stopPlayback both clear it.
     */
    private final LinkedBlockingQueue<AudioPacket> packetQueue = new LinkedBlockingQueue<>();

    private boolean playing = false;
    private AudioTrack audioTrack;
    private OpusDecoder opusDecoder;
    private PlaybackThread playbackThread;
    private String logTag = "AudioPlayer";

    private PlaybackFinishedListener finishedListener;
    /**
     * Set from caller, playback and AudioTrack callback threads, hence volatile; finishing needs
     * this flag and markerReached to be true together.
     */
    private volatile boolean receiveCompleted = false;
    /**
     * Running total of 16-bit samples written to the current track since startPlayback; it is the
     * marker position, so reaching the marker means the head has played everything written so far.
     */
    private int playedSamples = 0;
    private volatile boolean markerReached = false;
    /**
     * Guards the check-and-clear of receiveCompleted in triggerFinished and each marker update.
     */
    private final Object lock = new Object();

    public AudioPlayer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    private void createAudioTrack() {
        final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The track buffer is the platform minimum for this rate in mono 16-bit; in stream mode a
        // write blocks until the buffer has room.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);

        // API 23 and above build through AudioTrackBuilderFactory; older devices use the legacy
        // constructor with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .setEncoding(encoding)
                    .build();

            audioTrack = AudioTrackBuilderFactory.newBuilder()
                    .setAudioAttributes(audioAttributes)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();

        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, minBufferSize, AudioTrack.MODE_STREAM);
        }

        audioTrack.setPlaybackPositionUpdateListener(
                new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack track) {
                        // If completion is not yet marked, the flag stays set so the thread's
                        // finally can finish once the end packet arrives, unless a later write
                        // clears it first.
                        markerReached = true;
                        if (receiveCompleted) {
                            triggerFinished();
                        }
                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack track) {

                    }
                }
        );
    }

    private class PlaybackThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.d(logTag, "Playback thread started");

            try {
                // The one-second poll timeout lets the loop re-check playing even when no packets
                // arrive; a null poll result just loops again.
                while (playing && !isInterrupted()) {
                    AudioPacket aPacket = packetQueue.poll(1, TimeUnit.SECONDS);

                    // An empty packet marks the end of the received stream
                    if (aPacket != null && aPacket.data != null && aPacket.data.length == 0) {
                        break;
                    }

                    if (aPacket != null && aPacket.data != null && aPacket.data.length > 0) {
                        byte[] pcmData;

                        if (aPacket.type == AudioPacket.PacketType.OPUS) {
                            pcmData = decodeOpus(aPacket.data, aPacket.resetDecoder);
                        } else {
                            pcmData = aPacket.data;
                        }

                        if (pcmData != null && pcmData.length > 0) {
                            // Cleared before the write, so a marker hit from earlier data cannot
                            // count as the end of this newer data.
                            markerReached = false;
                            int written = audioTrack.write(pcmData, 0, pcmData.length);
                            // For byte[] data, write returns bytes written; mono 16-bit means two
                            // bytes per sample, so 960 bytes adds 480 samples.
                            playedSamples += written / 2;
                            setNotificationMarker(playedSamples);
                        }
                    }
                }

            } catch (InterruptedException e) {
                Log.d(logTag, "Playback thread interrupted");
                // Restores the interrupt flag; the loop is not re-entered, so the thread exits
                // through finally.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                Log.d(logTag, "Playback thread exception", e);
                Thread.currentThread().interrupt();
            } finally {
                Log.d(logTag, "Playback thread exiting");
                // Covers a marker reached before the end packet arrived: onMarkerReached then saw
                // receiveCompleted false and did nothing.
                if (receiveCompleted && markerReached) {
                    triggerFinished();
                }
            }


        }
    }

    /**
     * Decodes one Opus packet to little-endian 16-bit mono PCM and returns null on a decode error,
     * so the caller skips that packet. The decoder keeps its state across packets and is rebuilt
     * only on resetDecoder or after startPlayback or stopPlayback cleared it.
     */
    private byte[] decodeOpus(byte[] opusData, boolean resetDecoder) {
        try {
            if (resetDecoder || opusDecoder == null) {
                opusDecoder = new OpusDecoder(sampleRate, 1);
            }

            // At most 1920 decoded samples are taken from one packet.
            final int frameSize = 1920;
            short[] pcmBuffer = new short[frameSize];

            int samplesDecoded = opusDecoder.decode(opusData, 0, opusData.length, pcmBuffer, 0, frameSize, false);

            // 16-bit little-endian PCM
            byte[] pcmBytes = new byte[samplesDecoded * 2];
            for (int i = 0; i < samplesDecoded; i++) {
                // Low byte first: the sample -2 (0xFFFE) becomes bytes 0xFE, 0xFF.
                pcmBytes[i * 2] = (byte) (pcmBuffer[i] & 0xFF);
                pcmBytes[i * 2 + 1] = (byte) ((pcmBuffer[i] >> 8) & 0xFF);
            }

            return pcmBytes;

        } catch (OpusException e) {
            Log.e(logTag, "Failed to decode Opus data: " + e.getMessage());
            return null;
        }
    }

    /**
     * The flag is set before the end packet is queued, so the thread's finally sees it when it
     * breaks on that packet. put does not block on this unbounded queue.
     */
    public void markReceiveCompleted() {
        receiveCompleted = true;
        Log.i(logTag, "markReceiveCompleted");

        try {
            packetQueue.put(new AudioPacket(AudioPacket.PacketType.PCM, new byte[0]));
        } catch (InterruptedException e) {
            Log.e(logTag, "markReceiveCompleted", e);
        }
    }

    private void triggerFinished() {
        // Checked and cleared under the lock, so finish fires at most once per mark, though both
        // onMarkerReached and the thread's finally can get here.
        synchronized (lock) {
            if (!receiveCompleted) {
                return;
            }
            receiveCompleted = false;
        }
        if (finishedListener != null) {
            Log.i(logTag, "triggerFinished");
            finishedListener.onFinished();
        }
    }

    /**
     * Each start drops queued packets and decoder state, releases any previous AudioTrack and
     * builds a new one.
     */
    public void startPlayback() {
        playedSamples = 0;
        receiveCompleted = false;
        markerReached = false;
        packetQueue.clear();
        opusDecoder = null;

        if (audioTrack != null) {
            audioTrack.release();
        }
        createAudioTrack();

        // Set before the thread starts, so its loop cannot see false and end at once.
        playing = true;
        // A thread still alive from an earlier start with no stop in between is kept; it reads
        // audioTrack on each write, so it uses the new track.
        if (playbackThread == null || !playbackThread.isAlive()) {
            playbackThread = new PlaybackThread();
            playbackThread.start();
        }

        audioTrack.play();
    }

    public void stopPlayback() {
        playing = false;

        if (playbackThread != null) {
            // The interrupt wakes a thread waiting in poll; its finally can still report finished
            // if completion was marked and the marker had been reached.
            playbackThread.interrupt();
            playbackThread = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        packetQueue.clear();
        opusDecoder = null;

        Log.d(logTag, "stopPlaying");
    }

    /**
     * One queued unit. An empty data array is the end-of-stream mark, and resetDecoder asks for a
     * fresh Opus decoder before this packet is decoded.
     */
    private static class AudioPacket {
        enum PacketType {
            PCM, OPUS
        }

        final PacketType type;
        final byte[] data;
        final boolean resetDecoder;

        AudioPacket(PacketType type, byte[] data) {
            this(type, data, false);
        }

        AudioPacket(PacketType type, byte[] data, boolean resetDecoder) {
            this.type = type;
            this.data = data;
            this.resetDecoder = resetDecoder;
        }
    }

    public void setFinishedListener(PlaybackFinishedListener listener) {
        finishedListener = listener;
    }

    public interface PlaybackFinishedListener {
        void onFinished();
    }

    /**
     * Does nothing once stopPlayback has released and cleared the track.
     */
    private void setNotificationMarker(int samples) {
        synchronized (lock) {
            if (audioTrack != null) {
                audioTrack.setNotificationMarkerPosition(samples);
            }
        }
    }

    /**
     * Packets that arrive while not playing are dropped. A null resetDecoder counts as false.
     */
    public void receiveOpusData(String base64, Boolean resetDecoder) {
        if (!playing) {
            return;
        }

        byte[] opusData = AudioUtils.decodeBase64(base64);

        try {
            packetQueue.offer(new AudioPacket(AudioPacket.PacketType.OPUS, opusData, Boolean.TRUE.equals(resetDecoder)), 1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(logTag, "Failed to add Opus data to queue", e);
        }
    }
}
