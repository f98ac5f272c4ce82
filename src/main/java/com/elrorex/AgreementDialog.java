/*
 * Shows a bundled HTML agreement page in a WebView inside a full-screen dialog that the user
 * cannot cancel, then hands the user's choice back to the caller. The page's script calls onAgree
 * or onDisagree on the object registered as PrivacyPolicyInterface. Each call is posted to a
 * main-looper Handler, where the matching Runnable runs and the dialog is dismissed. All setup
 * happens in the constructor, so the caller only calls show().
 */
package com.elrorex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import elrorex.R;

public class AgreementDialog extends Dialog {

    private final Handler mainHandler;
    /**
     * Either listener may be null; the bridge methods then only dismiss the dialog.
     */
    private final Runnable onAgreeListener;
    private final Runnable onDisagreeListener;
    private static String TAG = "AgreementDialog";

    public AgreementDialog(Context context, Runnable onAgreeListener, Runnable onDisagreeListener) {
        super(context, R.style.FullscreenDialog);
        this.onAgreeListener = onAgreeListener;
        this.onDisagreeListener = onDisagreeListener;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Runs after the listener fields are assigned, because the bridge object created inside
        // reads them when the page calls back.
        initDialog();
    }

    private void initDialog() {
        // 设置对话框不显示标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content is set.
        setContentView(R.layout.dialog_privacy_policy);

        WebView webView = findViewById(R.id.webViewPrivacy);

        // 配置WebView设置
        WebSettings webSettings = webView.getSettings();
        // 禁用缩放功能
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // 禁用滚动回弹效果
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // 确保背景是透明的
        webView.setBackgroundColor(Color.TRANSPARENT);
        // 启用JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        // 添加JavaScript接口
        webView.addJavascriptInterface(new PrivacyPolicyInterface(), "PrivacyPolicyInterface");

        // 加载隐私政策 HTML 文件
        webView.loadUrl("file:///android_asset/agreement.html");

        // 设置对话框布局参数
        setWindowAttributes();
    }

    /**
     * Caps the window at 1000 by 1360 pixels and centres it. A 1080x2400 screen gives 1000x1360,
     * and a 720x1280 screen gives 720x1280.
     */
    private void setWindowAttributes() {
        Window window = getWindow();
        if (window != null) {
            // 设置为普通应用窗口类型
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);

            // 对话框大小不超过 1000x1360 像素
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = Math.min(screenWidth, 1000);
            layoutParams.height = Math.min(screenHeight, 1360);

            Log.d(TAG, "setWindowAttributes " + layoutParams.width + " " + layoutParams.height );

            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
            // A transparent window behind the transparent WebView lets the page draw its own
            // background.
            window.setBackgroundDrawableResource(android.R.color.transparent);

            // The back key and outside taps can't close the dialog, so it ends only through one of
            // the page's two callbacks.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    public class PrivacyPolicyInterface {
        @JavascriptInterface
        public void onAgree() {
            // Script calls arrive on a background thread, so the work is posted to the main
            // thread; the listener runs before dismiss().
            mainHandler.post(() -> {
                if (onAgreeListener != null) {
                    onAgreeListener.run();
                }
                dismiss();
            });
        }

        @JavascriptInterface
        public void onDisagree() {
            mainHandler.post(() -> {
                if (onDisagreeListener != null) {
                    onDisagreeListener.run();
                }
                dismiss();
            });
        }
    }
}
