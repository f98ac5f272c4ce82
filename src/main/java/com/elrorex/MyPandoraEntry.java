/*
 * Intercepts the startActivity calls of the DCloud entry activity. When the target is
 * io.dcloud.PandoraEntryActivity, it retargets the intent within the same package: to
 * MyPandoraAgreement until the agreement flag is stored, and to MyPandoraEntryActivity after that.
 * Every other intent goes to the parent unchanged.
 */
package com.elrorex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import io.dcloud.PandoraEntry;

public class MyPandoraEntry extends PandoraEntry {
    String TAG = "MyPandoraEntry";
    @Override
    public void startActivity(Intent intent) {
        Log.i(TAG, "startActivity");
        ComponentName component = intent.getComponent();
        // An implicit intent has no component and passes through unchanged.
        String packageName = component == null ? null : component.getPackageName();

        if (component != null && component.getClassName().equals("io.dcloud.PandoraEntryActivity")) {
            // 读取用户是否已经同意隐私政策
            SharedPreferences prefs = getSharedPreferences(MyPandoraAgreement.PREFS_NAME, Context.MODE_PRIVATE);
            // The default is false, so a first launch with nothing stored opens the agreement
            // screen.
            boolean isAgreed = prefs.getBoolean(MyPandoraAgreement.KEY_PRIVACY_AGREED, false);

            if (!isAgreed) {
                // 重定向到 MyPandoraAgreement
                intent.setComponent(new ComponentName(packageName, "com.elrorex.MyPandoraAgreement"));
            } else {
                intent.setComponent(new ComponentName(packageName, "com.elrorex.MyPandoraEntryActivity"));
            }
        }

        // Reads the class name again from the intent, so it logs the target after any retargeting;
        // an implicit intent logs null.
        Log.e(TAG, String.format("activity = %s, startActivity, activity name = %s", this, component == null ? null : intent.getComponent().getClassName()));
        super.startActivity(intent);
    }
}
