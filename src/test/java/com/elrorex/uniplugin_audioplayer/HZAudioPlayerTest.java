/*
 * Drives HZAudioPlayer on a Robolectric page. The microphone is fed a synthetic sine tone, and
 * playback is captured through ShadowAudioTrack. Recorded packets are checked by decoding them to
 * 16 kHz and counting zero crossings against the tone's frequency. Playback is checked byte for
 * byte against a local Opus decode. The recorder's loop, resampler, encoder and volume helpers are
 * also called directly.
 */
package com.elrorex.uniplugin_audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.elrorex.Page;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HZAudioPlayerTest {
    private Activity activity;
    private Page page;
    private HZAudioPlayer module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        module = page.attach(new HZAudioPlayer());
    }

    @After
    public void tearDown() {
        // Destroys the module only when a recorder was created, which tests that never record
        // skip.
        if (module.recorder != null) {
            module.destroy();
        }
        // The audio source and the track listeners are static shadow state, cleared so they do not
        // carry over to the next test.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.resetTest();
    }

    /**
     * Sample i is computed at absolute position from + i, so tones built in consecutive pieces
     * join without a phase jump.
     */
    private static short[] tone(int rate, int hz, int from, int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / rate));
        }
        return s;
    }

    /** Microphone playing a continuous tone. */
    private static void feedTone(int rate, int hz) {
        // A one-element array, so the anonymous source can advance the position between reads.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Always fills and returns the full requested size, continuing the tone where the
                // last read ended.
                System.arraycopy(tone(rate, hz, position[0], size), 0, buffer, offset, size);
                position[0] += size;
                try {
                    // The 5 ms pause keeps the capture thread from spinning through reads.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    /**
     * A sine of hz over N samples at a given rate crosses zero about 2 × hz × N / rate times.
     */
    private static int zeroCrossings(short[] s) {
        int n = 0;
        for (int i = 1; i < s.length; i++) {
            // A change of sign between neighbouring samples counts as one crossing.
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                n++;
            }
        }
        return n;
    }

    /** Decodes each 60 ms packet at 16 kHz and checks it carries the fed tone. */
    private static void assertTonePackets(List<String> packets, int hz) throws Exception {
        // Decodes at 16 kHz mono, whatever the recorder captured at.
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        for (int p = 0; p < packets.size(); p++) {
            byte[] packet = Base64.getDecoder().decode(packets.get(p));
            // Room for 1920 samples, larger than the 960 each packet must hold.
            short[] pcm = new short[1920];
            // Every packet must decode to exactly 960 samples, which is 60 ms at 16 kHz.
            assertEquals(960, decoder.decode(packet, 0, packet.length, pcm, 0, 1920, false));
            // Only packets from the third on are frequency-checked, leaving the codec's start-up
            // audio out.
            if (p >= 2) {
                // For 440 Hz: 2 × 440 × 960 / 16000 = 52.8, truncated to 52, with a tolerance of
                // 52 / 10 + 2 = 7.
                int expected = 2 * hz * 960 / 16000;
                int crossings = zeroCrossings(java.util.Arrays.copyOf(pcm, 960));
                // Fails with the counted crossings in its message.
                assertTrue("crossings " + crossings, Math.abs(crossings - expected) <= expected / 10 + 2);
            }
        }
    }

    /**
     * Gathers the packets of every recording event, in the order they were fired.
     */
    private List<String> recordedPackets() {
        List<String> packets = new ArrayList<>();
        for (int i = 0; i < page.eventNames.size(); i++) {
            if (page.eventNames.get(i).equals("audioPlayer-onRecording")) {
                Map<String, Object> data = page.eventData.get(i);
                int volume = (Integer) data.get("volume");
                // Each recording event must report a volume from 1 to 100.
                assertTrue(volume > 0 && volume <= 100);
                packets.addAll(List.of((String[]) data.get("packets")));
            }
        }
        return packets;
    }

    @Test
    public void checkRecordingPermissionAsksAndAnswersThroughTheHostResult() {
        Page.Answers answers = new Page.Answers();
        // With the permission not held, the call raises a prompt instead of answering at once.
        module.checkRecordingPermission(answers);
        // The prompt asks for RECORD_AUDIO alone, under request code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The host passes the denial to the module, and the waiting callback gets false.
        module.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answers.last());

        // A second request answered with a grant gives true.
        module.checkRecordingPermission(answers);
        module.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answers.last());

        // With the permission now held by the application, the third call still answers true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.checkRecordingPermission(answers);
        // Three answers, in call order.
        assertEquals(List.of(false, true, true), answers.values);
    }

    @Test
    public void playsOpusPacketsAndReportsFinishOnce() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioTrack[] track = new AudioTrack[1];
        // Collects every byte written to any track, and remembers the track, for the marker event
        // later; the lock is needed because playback runs on another thread.
        ShadowAudioTrack.addAudioDataListener((audioTrack, bytes, format) -> {
            // The same lock guards the final comparison.
            synchronized (played) {
                track[0] = audioTrack;
                played.write(bytes, 0, bytes.length);
            }
        });
        Page.Answers answers = new Page.Answers();
        // initPlayer, both startPlaying calls and the later stopPlaying all answer through the
        // same callback.
        module.initPlayer(16000, 1, answers);
        module.startPlaying(answers);
        // The player's private track is read by reflection, to check it after a second start.
        Field trackField = AudioPlayer.class.getDeclaredField("audioTrack");
        trackField.setAccessible(true);
        AudioTrack first = (AudioTrack) trackField.get(module.player);
        module.startPlaying(answers);
        // The first track ends up released, not left playing alongside the second.
        assertEquals("a second start releases the first track", AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertEquals(List.of(true, true, true), answers.values);

        // Encodes the test tone locally, to build the packets the module is sent.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int f = 0; f < 4; f++) {
            byte[] packet = new byte[1000];
            // 320 samples make a 20 ms frame at 16 kHz; frame f starts at sample f × 320, so the
            // four frames form one continuous tone.
            int len = encoder.encode(tone(16000, 440, f * 320, 320), 0, 320, packet, 0, packet.length);
            short[] pcm = new short[1920];
            // A separate decoder produces the PCM the module is expected to play.
            int n = decoder.decode(packet, 0, len, pcm, 0, 1920, false);
            for (int i = 0; i < n; i++) {
                // Each sample is written low byte first, as 16-bit little-endian PCM.
                expected.write(pcm[i] & 0xFF);
                expected.write((pcm[i] >> 8) & 0xFF);
            }
            // Only the encoded bytes are sent, base64 encoded, trimmed to the packet's real
            // length.
            module.receiveOpusBase64String(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(packet, len)), false);
        }
        // Playback is asynchronous, so the test waits until at least as many bytes as expected
        // have been written.
        Page.await(() -> played.size() >= expected.size());
        synchronized (played) {
            assertArrayEquals(expected.toByteArray(), played.toByteArray());
        }

        // Marks the input as complete, so the finish event can fire once the marker position has
        // played.
        module.markReceiveCompleted();
        // Robolectric has no native side to fire the track's marker: post it as the platform does
        // when the marker position has played.
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        // postEventFromNative is a private static method, reached here by reflection.
        post.setAccessible(true);
        // The event is posted for the very track the player wrote to, held in a WeakReference.
        post.invoke(null, new WeakReference<>(track[0]), 3, 0, 0, null);
        // Idles, waits, then idles again, so work handed to another thread and posted back to the
        // main looper also runs.
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        // The finish event fires exactly once, and its result is true.
        assertEquals(1, page.count("audioPlayer-onPlayFinished"));
        assertEquals(true, page.eventData.get(page.eventNames.indexOf("audioPlayer-onPlayFinished")).get("result"));

        // After stopPlaying answers true, no further packet may be played.
        module.stopPlaying(answers);
        assertEquals(true, answers.last());
        // A three-byte packet is sent after the stop.
        module.receiveOpusBase64String(Base64.getEncoder().encodeToString(new byte[]{8, 1, 2}), false);
        Thread.sleep(100);
        // The played size is unchanged 100 ms later.
        assertEquals(expected.size(), played.size());
    }

    @Test
    public void recordsSixtyMillisecondOpusPacketsOfTheMicrophone() throws Exception {
        // Permission is granted first, so startRecording can begin at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake microphone plays a 440 Hz tone at 16 kHz.
        feedTone(16000, 440);
        Page.Answers answers = new Page.Answers();
        module.initPlayer(16000, 1, answers);
        module.startRecording(answers);
        assertEquals(true, answers.last());
        // Waits for at least five recording events, about 300 ms of audio.
        Page.await(() -> page.count("audioPlayer-onRecording") >= 5);

        // A start while already recording is refused with false.
        module.startRecording(answers);
        assertEquals("a second start while recording", false, answers.last());

        module.stopRecording(answers);
        assertEquals(true, answers.last());
        // Events counted just after the stop must not grow over the next 100 ms.
        int events = page.count("audioPlayer-onRecording");
        // A 100 ms pause gives any recording event still pending time to appear.
        Thread.sleep(100);
        assertEquals(events, page.count("audioPlayer-onRecording"));
        // Every recorded packet from the third on must carry the 440 Hz tone.
        assertTonePackets(recordedPackets(), 440);

        // Recording restarts, and destroy must stop it just as stopRecording does.
        module.startRecording(answers);
        // Events counted right after destroy must stay fixed.
        module.destroy();
        events = page.count("audioPlayer-onRecording");
        Thread.sleep(100);
        assertEquals(events, page.count("audioPlayer-onRecording"));
    }

    /**
     * Sets a private AudioRecorder field by reflection, for running its loop without its own
     * start.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = AudioRecorder.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void recordLoopResamplesAnotherRateToSixteenKilohertz() throws Exception {
        // Robolectric's AudioRecord accepts 16 kHz, so the recorder's own start never takes the
        // resampling path: its loop is run directly on a 48 kHz capture.
        feedTone(48000, 1000);
        // A bare recorder, not attached to any page, whose packets go to the local listener.
        AudioRecorder recorder = new AudioRecorder();
        List<String> packets = new ArrayList<>();
        // Collects the packets; the volume value is ignored here.
        recorder.setPacketListener((list, volume) -> packets.addAll(List.of(list)));
        recorder.createOpusEncoder();
        // The read size is the platform minimum buffer for 48 kHz mono PCM16.
        int minBuffer = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuffer);
        record.startRecording();
        set(recorder, "audioRecord", record);
        set(recorder, "resampleBuffer", new short[960 + minBuffer]);
        set(recorder, "recording", true);
        // Runs recordLoop on its own thread with the capture rate and read size, as the recorder's
        // start would.
        Thread loop = new Thread(() -> recorder.recordLoop(48000, minBuffer));
        loop.start();
        // Waits for six packets, so there are four past the ones the tone check skips.
        Page.await(() -> packets.size() >= 6);
        set(recorder, "recording", false);
        // The recording flag is cleared just before, so the loop exits and join returns.
        loop.join();
        // After resampling to 16 kHz, 1000 Hz expects 2 × 1000 × 960 / 16000 = 120 crossings per
        // packet, with a tolerance of 14.
        assertTonePackets(packets, 1000);
    }

    @Test
    public void resamplerLengthsAndEndClamping() {
        // Doubling 8 kHz to 16 kHz turns four samples into eight.
        short[] up = AudioResampler.resample(new short[]{0, 100, 200, 300}, 8000, 16000);
        // The in-between values are midpoints: 50, 150 and 250. The last output has no right
        // neighbour and repeats 300.
        assertArrayEquals(new short[]{0, 50, 100, 150, 200, 250, 300, 300}, up);
        // 4800 samples at 48 kHz become 1600 at 16 kHz, a third as many.
        short[] down = AudioResampler.resample(tone(48000, 1000, 0, 4800), 48000, 16000);
        assertEquals(1600, down.length);
        // At a ratio of 3, output 1 is input sample 3.
        assertEquals(tone(48000, 1000, 0, 4800)[3], down[1]);
        // Six samples at 3000 Hz become four at 2000 Hz. The expected values match sampling every
        // 1.5 inputs with halves rounded up: 1, 2.5 to 3, 4, 5.5 to 6.
        assertArrayEquals(new short[]{1, 3, 4, 6}, AudioResampler.resample(new short[]{1, 2, 3, 4, 5, 6}, 3000, 2000));
        short[] same = {1, 2};
        // At an equal rate, the very same array comes back, not a copy.
        assertTrue(same == AudioResampler.resample(same, 16000, 16000));
    }

    @Test
    public void encoderPadsTheLastFrameAndVolumeMapsLevels() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        recorder.createOpusEncoder();
        // 2000 samples fill two 960-sample frames with 80 left over, and that last frame is padded
        // into a third packet.
        assertEquals(3, recorder.encodeToOpusPackets(tone(16000, 440, 0, 2000)).length);

        // An empty buffer gives volume 0.
        assertEquals(0, recorder.computeVolume(new short[0]));
        // The mapping is not linear: 625 gives 5 and 1250 gives 10, but 5000 gives 70.
        assertEquals(5, recorder.computeVolume(new short[]{625, -625}));
        assertEquals(10, recorder.computeVolume(new short[]{1250}));
        assertEquals(100, recorder.computeVolume(new short[]{10000, -10000}));
        assertEquals(100, recorder.computeVolume(new short[]{32767, -32767}));
        // Both 10000 and 32767 give the cap of 100.
        assertEquals(70, recorder.computeVolume(new short[]{5000}));
    }
}
