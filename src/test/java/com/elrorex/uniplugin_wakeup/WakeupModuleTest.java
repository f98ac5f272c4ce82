/*
 * Exercises WakeupModule with a simulated microphone whose loudness the test controls through the
 * shared level counter. Initialization asks for RECORD_AUDIO and answers with the outcome; on
 * success it sets up the AiHelper engine from manifest values. Listening then reports
 * WakeupOnResult events asynchronously, so the tests wait with sleeps or Page.await. tearDown
 * destroys the module and clears the audio source so that no listener or source outlives a test.
 */
package com.elrorex.uniplugin_wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.elrorex.Page;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WakeupModuleTest {
    private Activity activity;
    private Page page;
    private WakeupModule module;
    /**
     * Amplitude the fake microphone writes, where 0 gives silence. It is atomic because the test
     * thread sets it while audio is read asynchronously.
     */
    private final AtomicInteger level = new AtomicInteger();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        module = page.attach(new WakeupModule());
        // The microphone: 16-bit frames alternating +level and -level.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes little-endian 16-bit samples, and i + 1 < size leaves an odd trailing
                // byte unwritten. With level 6000 (0x1770), even frames get bytes 0x70, 0x17 and
                // odd frames get -6000 (0xE890) as 0x90, 0xE8.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) ((i / 2) % 2 == 0 ? level.get() : -level.get());
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // Pacing each read keeps the listening loop from spinning over a source that
                    // never runs dry.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Stops any listening still running so it cannot post events into the next test.
        module.destroy(new Page.Answers());
        ShadowAudioRecord.clearSource();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void initializeAsksPermissionThenSetsUpAikitFromManifest() throws Exception {
        Page.Answers answers = new Page.Answers();
        module.initialize(answers);
        // Without the permission, initialize prompts with WakeupCore.REQUEST_CODE and waits for
        // the result before answering.
        assertEquals(WakeupCore.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        module.onRequestPermissionsResult(WakeupCore.REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, answers.last());

        // A second attempt prompts again. Once granted, the answer is true and AiHelper logs its
        // init line as the second entry under that tag, with the manifest keys and the app files
        // directory as workDir.
        module.initialize(answers);
        module.onRequestPermissionsResult(WakeupCore.REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, answers.last());
        assertEquals("init appId=YOUR_AIKIT_APP_ID apiKey=YOUR_AIKIT_API_KEY apiSecret=YOUR_AIKIT_API_SECRET ability=e867a88f2 workDir="
                + activity.getFilesDir().getAbsolutePath(), ShadowLog.getLogsForTag("AiHelper").get(1).msg);

        // With the permission already held, initialize answers true again. The log count staying
        // at 2 shows the engine is not set up a second time.
        grant();
        module.initialize(answers);
        assertEquals(List.of(false, true, true), answers.values);
        assertEquals(2, ShadowLog.getLogsForTag("AiHelper").size());
    }

    @Test
    public void initializeWithoutAppIdAnswersFalse() throws Exception {
        grant();
        // An empty AIKIT_APP_ID in the manifest meta-data makes initialize answer false without
        // any prompt.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("AIKIT_APP_ID", "");
        Page.Answers answers = new Page.Answers();
        module.initialize(answers);
        assertEquals(false, answers.last());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void listeningReportsSpeechFramesUntilStopped() throws Exception {
        Page.Answers answers = new Page.Answers();
        // Listening before a successful initialize is refused with false.
        module.startListening(answers);
        assertEquals(false, answers.last());

        grant();
        module.initialize(answers);
        module.startListening(answers);
        assertEquals(true, answers.last());
        Thread.sleep(150);
        // 150 ms of zero-level audio must produce no wake event.
        assertEquals("silence wakes nothing", 0, page.count("WakeupOnResult"));

        level.set(6000);
        Page.await(() -> page.count("WakeupOnResult") >= 2);
        // The reported result string carries the loudness, here 6000.
        assertTrue(((String) page.eventData.get(0).get("resultStr")).contains("6000"));

        module.stopListening(answers);
        assertEquals(true, answers.last());
        // After stopping, the count must hold still across 100 ms, which shows the reader stopped
        // rather than just slowed.
        int events = page.count("WakeupOnResult");
        Thread.sleep(100);
        assertEquals(events, page.count("WakeupOnResult"));

        module.startListening(answers);
        Page.await(() -> page.count("WakeupOnResult") > events + 1);
        // destroy also ends an active listen, checked the same way as stop.
        module.destroy(answers);
        assertEquals(true, answers.last());
        int afterDestroy = page.count("WakeupOnResult");
        Thread.sleep(100);
        assertEquals(afterDestroy, page.count("WakeupOnResult"));
    }
}
