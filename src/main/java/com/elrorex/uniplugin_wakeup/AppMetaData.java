/*
 * Looks up a string in the application's manifest meta-data; WakeupModule uses it to read the
 * AIKit credentials.
 */
package com.elrorex.uniplugin_wakeup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class AppMetaData {
    /**
     * Returns null for a null ctx or key, a failed package lookup, no meta-data bundle, or a
     * missing or non-string value. Lookup errors are only printed.
     */
    public static String getMetaString(Context ctx, String key) {
        String result = null;
        if (ctx != null && key != null) {
            try {
                ApplicationInfo info = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    result = metaData.getString(key);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
