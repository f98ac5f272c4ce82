// Stand-in for the uni-app runtime's module base class (a host program served by no registry).
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * A plugin module. The host sets both fields to the page instance that the module serves, and
 * hands the page activity's results to the module.
 */
public abstract class UniModule {
    public WXSDKInstance mUniSDKInstance;
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
