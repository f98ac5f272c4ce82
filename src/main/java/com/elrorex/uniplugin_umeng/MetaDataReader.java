/*
 * Reads values from the application's own manifest meta-data, fetching the running package's info
 * with GET_META_DATA on each call so that the meta-data Bundle is filled in. Lookup failures are
 * caught, so callers get null or their default instead of an exception.
 */
package com.elrorex.uniplugin_umeng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class MetaDataReader {
    /**
     * Returns null when ctx or key is null, the package lookup throws, the app declares no
     * meta-data, or the key is missing or not a string.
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

    public static boolean getMetaBoolean(Context ctx, String key, boolean defaultValue) {
        if (ctx != null && key != null) {
            try {
                ApplicationInfo info = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(),
                                PackageManager.GET_META_DATA);
                Bundle metaData = info.metaData;
                if (metaData != null) {
                    // Bundle.getBoolean also returns defaultValue when the key is missing or holds
                    // a non-boolean value.
                    return metaData.getBoolean(key, defaultValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

}
