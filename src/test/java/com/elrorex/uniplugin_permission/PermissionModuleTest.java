/*
 * Drives PermissionModule on a Robolectric activity through a Page, checking which permissions it
 * prompts for, the start and end events it sends, and the combined answer it returns. Each test
 * starts with CAMERA granted and RECORD_AUDIO undetermined, so a request for both splits them.
 * Results are fed back by calling onRequestPermissionsResult directly with a request code. The
 * third test shows that the code comes from a counter shared by every module instance.
 */
package com.elrorex.uniplugin_permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.elrorex.Page;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionModuleTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private Activity activity;
    private Page page;
    private PermissionModule module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
        module = page.attach(new PermissionModule());
        // Only CAMERA is granted here; RECORD_AUDIO stays undetermined, which is what forces a
        // prompt in the tests that ask for it.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
    }

    @Test
    public void promptsForUndeterminedOnlyAndCombinesTheAnswer() {
        // Read before the request: the module prompts with the counter's current value, so this is
        // the code the result must carry back.
        int code = PermissionModule.globalRequestCode;
        Page.Answers answers = new Page.Answers();
        module.requestPermissions("r1", new String[]{CAMERA, AUDIO}, answers);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // The prompt holds AUDIO alone, because CAMERA is already granted and is reported in the
        // start event instead of being asked again.
        assertArrayEquals(new String[]{AUDIO}, request.requestedPermissions);
        assertEquals(List.of("requestPermissionsStartEvent"), page.eventNames);
        Map<String, Object> start = page.eventData.get(0);
        assertEquals("r1", start.get("id"));
        assertEquals(List.of(AUDIO), start.get("notDetermined"));
        assertEquals(List.of(), start.get("denied"));
        assertEquals(List.of(CAMERA), start.get("granted"));
        // No answer yet; the callback waits for the result of the prompt.
        assertTrue(answers.values.isEmpty());

        // Denying AUDIO ends the request: the answer merges the earlier granted list with the
        // prompt's outcome, and the same object is also sent as the end event.
        module.onRequestPermissionsResult(code, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("requestPermissionsStartEvent", "requestPermissionsEndEvent"), page.eventNames);
        JSONObject answer = (JSONObject) answers.last();
        assertEquals("r1", answer.get("id"));
        assertEquals(List.of(CAMERA), answer.get("granted"));
        assertEquals(List.of(AUDIO), answer.get("denied"));
        assertEquals(answer, page.eventData.get(1));
    }

    @Test
    public void allGrantedAnswersAtOnceWithoutEvents() {
        Page.Answers answers = new Page.Answers();
        module.requestPermissions("r2", new String[]{CAMERA}, answers);
        // With every asked permission already granted there is no prompt and no start or end
        // event, and the answer comes back at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(page.eventNames.isEmpty());
        assertEquals(List.of(CAMERA), ((JSONObject) answers.last()).get("granted"));
    }

    @Test
    public void otherRequestCodesAreIgnoredAndCodesAreConsecutive() {
        Page.Answers first = new Page.Answers();
        Page.Answers second = new Page.Answers();
        module.requestPermissions("a", new String[]{AUDIO}, first);
        int firstCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A second module on the same page takes the next code, so codes are unique across
        // instances rather than per module.
        PermissionModule other = page.attach(new PermissionModule());
        other.requestPermissions("b", new String[]{AUDIO}, second);
        int secondCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(firstCode + 1, secondCode);

        // The result for the other module's code is delivered to this module and must not answer
        // its pending request.
        module.onRequestPermissionsResult(secondCode, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(first.values.isEmpty());
        module.onRequestPermissionsResult(firstCode, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(AUDIO), ((JSONObject) first.last()).get("granted"));
    }
}
