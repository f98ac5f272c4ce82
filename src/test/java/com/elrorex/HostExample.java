/*
 * Runs the whole host flow under Robolectric as one scripted test, printing each step rather than
 * asserting. First the application proxies' onCreate runs, then the launcher is followed through
 * the agreement dialog to the page activity. A Page is then built on that activity, and each
 * plugin module is attached to it and driven once. Every permission prompt a module raises is
 * answered through answerPrompt, and every script answer is printed through a printing callback.
 */
package com.elrorex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.elrorex.uniplugin_audioplayer.HZAudioPlayer;
import com.elrorex.uniplugin_choosefile.ChooseFileModule;
import com.elrorex.uniplugin_permission.PermissionModule;
import com.elrorex.uniplugin_umeng.UMengModule;
import com.elrorex.uniplugin_umeng.UMeng_AppProxy;
import com.elrorex.uniplugin_wakeup.WakeupModule;
import com.elrorex.uniplugin_wakeup.Wakeup_AppProxy;
import com.example.zhimible.ZhimiBLEModule;
import com.example.zhimible.zhimiBLEAppProxy;
import com.taobao.weex.WXSDKEngine;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the uni-app host's part under Robolectric, printing each step. Run it with
 * mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Script callback that prints each answer, labelled with the call that produced it.
     */
    private static UniJSCallback printing(String call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + call + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Keep-alive answers print the same way as one-shot answers.
                invoke(data);
            }
        };
    }

    /** Hands the last permission prompt of the page back to the module, as the user answered it. */
    private static void answerPrompt(Activity page, UniModule module, int result) {
        // Takes the page's most recent permission request, so it must be called right after the
        // module call that asked.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission requested gets the same answer, for example all denied.
        java.util.Arrays.fill(results, result);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("1. App start: hook proxies");
        // Each proxy's onCreate runs on the test application, as the host would at start.
        new UMeng_AppProxy().onCreate(app);
        new Wakeup_AppProxy().onCreate(app);
        new zhimiBLEAppProxy().onCreate(app);
        // Shows the key and channel UMConfigure holds once the proxies have run.
        System.out.println("  UMeng pre-init key=" + UMConfigure.sAppkey + " channel=" + UMConfigure.sChannel);
        System.out.println("  registered Zhimi-BLE -> " + WXSDKEngine.getModuleClass("Zhimi-BLE").getName());

        System.out.println("2. Launch MyPandoraEntry");
        // setup() creates and resumes the launcher activity, whose onCreate starts the next
        // activity.
        MyPandoraEntry entry = Robolectric.buildActivity(MyPandoraEntry.class).setup().get();
        // Robolectric starts nothing itself; the started intent is only recorded, so each hop is
        // followed by hand.
        Intent redirected = shadowOf(entry).getNextStartedActivity();
        System.out.println("  io.dcloud.PandoraEntryActivity redirected to " + redirected.getComponent().getClassName());
        // The agreement activity is built from the exact intent the launcher sent.
        MyPandoraAgreement agreement = Robolectric.buildActivity(MyPandoraAgreement.class, redirected).setup().get();
        // Runs the main-looper tasks that are still pending, so the agreement dialog is showing
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        // The dialog's WebView holds the agreement page and the script interface the page calls.
        WebView webView = ShadowDialog.getLatestDialog().findViewById(elrorex.R.id.webViewPrivacy);
        System.out.println("  agreement dialog shows " + shadowOf(webView).getLastLoadedUrl() + "; the user taps 同意");
        ((AgreementDialog.PrivacyPolicyInterface) shadowOf(webView).getJavascriptInterface("PrivacyPolicyInterface")).onAgree();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(agreement).getNextStartedActivity();
        System.out.println("  opened " + opened.getComponent().getClassName());
        // The page activity is built from the intent opened after agreeing.
        Activity page = Robolectric.buildActivity(MyPandoraEntryActivity.class, opened).setup().get();

        System.out.println("3. Plugins on the page");
        Page host = new Page(page);
        // Prints each global event the attached modules fire.
        host.instance.setGlobalEventListener((name, data) -> System.out.println("  global event " + name + " " + data));

        ZhimiBLEModule ble = host.attach((ZhimiBLEModule) WXSDKEngine.getModuleClass("Zhimi-BLE").getDeclaredConstructor().newInstance());
        // Location and Bluetooth permissions are granted to the application up front, before
        // permissionsInit runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ble.setBLECallback(printing("Zhimi-BLE.setBLECallback"));
        // The BLE module's answers arrive through the printing callback set just before.
        ble.permissionsInit();

        HZAudioPlayer audio = host.attach(new HZAudioPlayer());
        // Sets up the player for 16000 Hz with 1 as its second argument.
        audio.initPlayer(16000, 1, printing("HZAudioPlayer.initPlayer(16000, 1)"));

        ChooseFileModule files = host.attach(new ChooseFileModule());
        files.chooseAudioFile(printing("ChooseFileModule.chooseAudioFile"));
        // Grants the module's permission prompt, after which the file picker is started for a
        // result.
        answerPrompt(page, files, PackageManager.PERMISSION_GRANTED);
        // The picker's request code is read back so the result below matches it.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // Returns a picked file uri as if the user had chosen it.
        files.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/Music/a.mp3"))));

        PermissionModule permissions = host.attach(new PermissionModule());
        permissions.requestPermissions("demo", new String[]{Manifest.permission.CAMERA}, printing("PermissionModule.requestPermissions"));
        // The camera request is denied, so the printed answer shows the denied path.
        answerPrompt(page, permissions, PackageManager.PERMISSION_DENIED);

        // attach returns the module itself, so initialize is chained on it.
        host.attach(new UMengModule()).initialize(true);
        System.out.println("  UMengModule.initialize(true) -> init with key=" + UMConfigure.sAppkey + " channel=" + UMConfigure.sChannel);

        WakeupModule wakeup = host.attach(new WakeupModule());
        wakeup.initialize(printing("WakeupModule.initialize"));
        // Grants the wake-up module's permission prompt, the last step of the run.
        answerPrompt(page, wakeup, PackageManager.PERMISSION_GRANTED);
    }
}
