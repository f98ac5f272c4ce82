/*
 * Wraps Android runtime permission requests behind one lazily created singleton: Bluetooth (or
 * location below Android 12), and camera plus microphone. Each request method first collects only
 * the permissions not yet granted. If nothing is missing, or the activity is null, it reports
 * success to the given listener at once. Otherwise it stores the listener and asks the system
 * using one fixed request code. The host must forward its onRequestPermissionsResult and
 * onActivityResult calls here; those handlers match the code and report the outcome to the stored
 * listener, and a newer pending request replaces the older listener.
 */
package com.example.zhimible;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限帮助类
 */
public class PermissionUtil {
    /**
     * Created on first getInstance call and shared by every caller in the process.
     */
    private static PermissionUtil instance;
    /**
     * Listener of the request that is waiting for a system answer; assigned only when a request is
     * actually sent and never cleared, so a later result with the same code reaches the most
     * recently stored listener.
     */
    private OnPermissionListener mPermissionListener;


    /**
     * Every request made here uses this code, and both result handlers ignore any other code, so
     * results of requests started elsewhere never reach the listener.
     */
    private final static int PERMISSION_REQ_ID = 32;

    private PermissionUtil() {
    }

    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists yet,
     * and the second null check stops two racing threads from each creating one.
     */
    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }
    /**
     * Turns a denied permission into the message sent to the listener; any permission not matched
     * here, such as BLUETOOTH_SCAN or the location permissions, yields an empty string.
     */
    private String getPermissionMsg(String permissionName) {
        String permissionMsg = "";
        if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionMsg = "存储卡写权限被禁止啦！";
        } else if (permissionName.equals(Manifest.permission.CAMERA)) {
            permissionMsg = "相机权限被禁止啦！";
        } else if (permissionName.equals(Manifest.permission.RECORD_AUDIO)) {
            permissionMsg = "麦克风权限被禁止啦！";
        } else if (permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionMsg = "存储卡读权限被禁止啦！";
        }
        return permissionMsg;
    }

    /**
     * onActivityResult接收
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reports only on Android 11 (R) and above, based on whether all-files storage access is
        // now held; on older versions a matching request code produces no callback.
        if (requestCode == PERMISSION_REQ_ID) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(true, "");
                    }
                } else {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, "存储权限获取失败");
                    }
                }
            }
        }
    }

    /**
     * onRequestPermissionsResult接收
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != PERMISSION_REQ_ID) {
            return;
        }
        // An empty result array, which the system delivers when the request was interrupted,
        // reports nothing, so the listener is not called at all.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }
        // Stops at the first denied entry and reports that permission's message, e.g. results
        // [GRANTED, DENIED] for [CAMERA, RECORD_AUDIO] report false with the microphone text; true
        // is reported only when every entry is granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (mPermissionListener != null) {
                    mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                }
                return;
            }
        }
        if (mPermissionListener != null) {
            mPermissionListener.onCompleted(true, "");
        }
    }

    /**
     * 申请蓝牙权限（Android 12 及以上）或定位权限（Android 12 以下）
     *
     * @param context
     * @param permissionListener
     */
    public void requestBluetoothPermission(final Activity context, final OnPermissionListener permissionListener) {
        // From Android 12 (S) the Bluetooth scan and connect permissions are checked; below it,
        // coarse and fine location. A null activity skips the check entirely and falls through to
        // reporting success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context != null) {
                List<String> permissionList = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                if (ContextCompat.checkSelfPermission(context,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
                // The listener is stored only when a request actually goes out; its answer arrives
                // later through onRequestPermissionsResult.
                if (permissionList.size() > 0) {
                    mPermissionListener = permissionListener;
                    ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }
            }
            // Nothing was missing, or there was no activity: success is reported synchronously,
            // before this method returns.
            if (permissionListener != null) {
                permissionListener.onCompleted(true, "");
            }

        } else {


            if (context != null) {
                List<String> permissionList = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // Same flow as the branch above, only with the location pair instead of the
                // Bluetooth pair.
                if (permissionList.size() > 0) {
                    mPermissionListener = permissionListener;
                    ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                    return;
                }
            }
            if (permissionListener != null) {
                permissionListener.onCompleted(true, "");
            }
        }
    }

    /**
     * 申请音视频权限
     *
     * @param context
     * @param permissionListener
     */
    public void requestPermissions(final Activity context, final OnPermissionListener permissionListener) {
        // Camera and microphone are checked separately, so only the missing ones are requested; if
        // both are granted already, or the activity is null, success is reported immediately
        // below.
        if (context != null) {
            List<String> permissionList = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(context,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (permissionList.size() > 0) {
                mPermissionListener = permissionListener;
                ActivityCompat.requestPermissions(context, permissionList.toArray(new String[0]), PERMISSION_REQ_ID);
                return;
            }
        }
        if (permissionListener != null) {
            permissionListener.onCompleted(true, "");
        }
    }


    /**
     * 权限申请回调
     */
    public interface OnPermissionListener {
        /**
         * A false result carries a message from getPermissionMsg or the storage failure text; a
         * true result always carries an empty string.
         */
        void onCompleted(boolean isGranted, String permissionMsg);
    }
}
