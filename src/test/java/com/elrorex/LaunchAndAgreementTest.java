/*
 * Tests the launch path and the agreement dialog. A launch goes to the agreement activity until
 * the agreed flag is stored in shared preferences, and to the page activity after that. Agreeing
 * stores the flag, opens the page activity, finishes, and closes the dialog; disagreeing stores
 * nothing, starts nothing, and finishes.
 */
package com.elrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndAgreementTest {

    /**
     * The same preferences file and name the agreement activity uses, so the test can read and
     * write its flag.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MyPandoraAgreement.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The host's launcher flow: PandoraEntry starts io.dcloud.PandoraEntryActivity on create. */
    private String launchTarget() {
        // setup() runs onCreate, where the launcher starts its next activity; only the class name
        // of that activity is returned.
        MyPandoraEntry entry = Robolectric.buildActivity(MyPandoraEntry.class).setup().get();
        return shadowOf(entry).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchGoesToAgreementUntilAgreedThenToEntryActivity() {
        // With no stored flag, the launch is sent to the agreement activity.
        assertEquals(MyPandoraAgreement.class.getName(), launchTarget());
        // commit() writes synchronously, so the next launch already sees the flag.
        prefs().edit().putBoolean(MyPandoraAgreement.KEY_PRIVACY_AGREED, true).commit();
        assertEquals(MyPandoraEntryActivity.class.getName(), launchTarget());

        // Built without setup(), so no launch redirect is pending and the calls below test
        // startActivity on its own.
        MyPandoraEntry entry = Robolectric.buildActivity(MyPandoraEntry.class).get();
        Intent other = new Intent().setComponent(new ComponentName(entry, "com.elrorex.Other"));
        // An explicit intent to any other component keeps its target.
        entry.startActivity(other);
        assertEquals("com.elrorex.Other", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        // An implicit intent passes through with its action and no component set.
        entry.startActivity(new Intent(Intent.ACTION_VIEW));
        Intent implicit = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, implicit.getAction());
        assertNull(implicit.getComponent());
    }

    /**
     * Shows the dialog and returns the script interface its page would call.
     */
    private AgreementDialog.PrivacyPolicyInterface showAgreement(Activity activity) {
        // The dialog is shown from a posted task, so the main looper must run before it can be
        // found.
        ShadowLooper.idleMainLooper();
        AgreementDialog dialog = (AgreementDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(elrorex.R.id.webViewPrivacy);
        // The agreement text is loaded from the app's assets.
        assertEquals("file:///android_asset/agreement.html", shadowOf(webView).getLastLoadedUrl());
        return (AgreementDialog.PrivacyPolicyInterface) shadowOf(webView).getJavascriptInterface("PrivacyPolicyInterface");
    }

    @Test
    public void agreeStoresFlagAndOpensEntryActivity() {
        MyPandoraAgreement activity = Robolectric.buildActivity(MyPandoraAgreement.class).setup().get();
        AgreementDialog.PrivacyPolicyInterface page = showAgreement(activity);
        // Calls onAgree as the page script would.
        page.onAgree();
        ShadowLooper.idleMainLooper();
        // The flag is read back with false as its default, so it must really have been stored as
        // true.
        assertTrue(prefs().getBoolean(MyPandoraAgreement.KEY_PRIVACY_AGREED, false));
        assertEquals(MyPandoraEntryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The agreement activity finishes, so back does not return to it.
        assertTrue(activity.isFinishing());
        // The dialog is dismissed as well, not left over the finishing activity.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void disagreeStoresNothingAndClosesTheTask() {
        MyPandoraAgreement activity = Robolectric.buildActivity(MyPandoraAgreement.class).setup().get();
        // Calls onDisagree as the page script would.
        showAgreement(activity).onDisagree();
        ShadowLooper.idleMainLooper();
        // contains() is false, so not even a false value was written.
        assertFalse(prefs().contains(MyPandoraAgreement.KEY_PRIVACY_AGREED));
        // Disagreeing opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
