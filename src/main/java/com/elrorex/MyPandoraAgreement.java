/*
 * Shows the agreement dialog right after creation and acts on the answer. Agreeing stores true
 * under privacy_agreed in the AppPrefs preferences and opens MyPandoraEntryActivity. Refusing
 * finishes the task's activities through finishAffinity(). MyPandoraEntry reads the stored flag to
 * decide whether this screen opens again.
 */
package com.elrorex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MyPandoraAgreement extends Activity {
    // SharedPreferences 文件名和键
    public static final String PREFS_NAME = "AppPrefs";
    public static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    static String TAG = "MyPandoraAgreement";

    private AgreementDialog privacyDialog;
    /**
     * showPrivacyDialog runs from a posted message after onCreate returns, so it checks this flag
     * together with isFinishing and isDestroyed.
     */
    private boolean isActivityRunning = false;


    private void handleAgree() {
        // 用户同意隐私政策
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // later read in this process sees true.
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, true).apply();

        // 直接跳转到主界面
        navigateToMainActivity();
    }

    private void handleDisagree() {
        // 用户不同意隐私政策, 直接关闭该app
        finishAffinity();
    }

    private void navigateToMainActivity() {
        Intent intent = new Intent(this, MyPandoraEntryActivity.class);
        startActivity(intent);
        finish(); // 结束当前Activity
    }

    private void showPrivacyDialog() {
        // 检查Activity状态，确保Activity处于活动状态
        if (!isActivityRunning || isFinishing() || isDestroyed()) {
            return;
        }

        // 创建隐私政策弹窗,传入回调函数
        privacyDialog = new AgreementDialog(this,
                this::handleAgree,
                this::handleDisagree);
        privacyDialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The dialog is posted with zero delay so it opens on a later main-loop pass, after
        // onCreate has returned.
        isActivityRunning = true;

        // 直接显示隐私政策弹窗
        new Handler(Looper.getMainLooper()).postDelayed(this::showPrivacyDialog, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActivityRunning = false;

        // 清理Dialog资源
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
    }

}
