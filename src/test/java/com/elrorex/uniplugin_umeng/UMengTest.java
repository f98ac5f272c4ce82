/*
 * Checks the UMeng wrapper by the log lines written under the UMConfigure and MobclickAgent tags.
 * The app proxy pre-initializes from the manifest at application start, and the module's
 * initialize later reuses the stored appkey and channel. Profile sign-in is checked separately, on
 * a module with no page attached.
 */
package com.elrorex.uniplugin_umeng;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.elrorex.Page;
import com.umeng.commonsdk.UMConfigure;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UMengTest {

    /**
     * Returns the messages logged under the tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void appStartPreInitsFromManifestAndInitializeUsesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new UMeng_AppProxy().onCreate(activity.getApplication());
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.sAppkey);
        assertEquals("default", UMConfigure.sChannel);
        // Logging is switched on before preInit, and both lines use the appkey and channel read
        // from the manifest.
        assertEquals(List.of("setLogEnabled true", "preInit YOUR_UMENG_APPKEY default"), logs("UMConfigure"));

        UMengModule module = new Page(activity).attach(new UMengModule());
        module.initialize(true);
        module.initialize(false);
        // The first two entries are the pre-init lines. initialize(true) submits the grant result
        // before init, while the false call logs no grant result ahead of its own init.
        assertEquals(List.of("submitPolicyGrantResult true", "init YOUR_UMENG_APPKEY default 1", "init YOUR_UMENG_APPKEY default 1"),
                logs("UMConfigure").subList(2, 5));
    }

    @Test
    public void profileSignInPicksTheFormByProvider() {
        UMengModule module = new UMengModule();
        // A non-empty provider takes the two-argument sign-in; an empty or null provider falls
        // back to the user-only form.
        module.onProfileSignIn("WB", "u1");
        module.onProfileSignIn("", "u2");
        module.onProfileSignIn(null, "u3");
        module.onProfileSignOff();
        assertEquals(List.of("onProfileSignIn WB u1", "onProfileSignIn u2", "onProfileSignIn u3", "onProfileSignOff"),
                logs("MobclickAgent"));
    }
}
