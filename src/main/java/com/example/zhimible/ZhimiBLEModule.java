/*
 * Exposes the Bluetooth functions to uni-app JavaScript, and most methods pass their arguments
 * straight to the zhimiBLEManager singleton. It also forwards the host activity's permission and
 * activity results to PermissionUtil, which is how the requests started here get their answers.
 * permissionsInit first makes sure location permission is held through EasyPermissions, then asks
 * PermissionUtil for the Bluetooth or location set and configures the manager either way. initAuth
 * runs the offline key check and returns the result to JavaScript.
 */
package com.example.zhimible;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ZhimiBLEModule extends UniModule {
    static BluetoothAdapter bluetoothAdapter;
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Set from the startDiscovery callback; once true, later denied results skip that call.
     */
    private boolean mHadQuanx;

    @UniJSMethod
    public void connect(String address) {

        zhimiBLEManager.getInstance().connect(address);
    }

    @UniJSMethod
    public void disconnect() {
        zhimiBLEManager.getInstance().is133 = false;
        if (zhimiBLEManager.getInstance().hadLine()) {
            zhimiBLEManager.getInstance().disconnect();
        }
    }

    @UniJSMethod
    public void disconnectName(String address) {
        zhimiBLEManager.getInstance().disconnectName(address);
    }

    @UniJSMethod
    public void discoverCharacteristics(String serviceUUID) {

        zhimiBLEManager.getInstance().discoverCharacteristics(serviceUUID);
    }

    @UniJSMethod
    public void discoverServices() {
        zhimiBLEManager.getInstance().discoverServices();
    }

    @UniJSMethod
    public void initAuth(String key, UniJSCallback uniJSCallback) {
        // Overwrites the shared flag, so a bad key switches off a plugin that was enabled earlier;
        // the callback receives the same boolean.
        ZMUtil.enable = ZMUtil.checkAuth(mUniSDKInstance.getContext(), key);

        if (uniJSCallback != null) {
            uniJSCallback.invoke(ZMUtil.enable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding is needed because PermissionUtil gets results only through these calls;
        // without them its listener never fires.
        super.onActivityResult(requestCode, resultCode, data);
        PermissionUtil.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @UniJSMethod
    public void openBluetoothAdapter() {
        // Permission setup starts only when the host app has the one package name compared here;
        // for any other app this call does nothing.
        if (mWXSDKInstance.getContext().getPackageName().equals("com.example.customerapp")){
            permissionsInit();
        }

    }

    @UniJSMethod
    public void permissionsInit() {
        String[] locationPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        // Location must already be held before PermissionUtil is asked; otherwise only the
        // EasyPermissions request is shown and the caller is told to run initialization again.
        if (EasyPermissions.hasPermissions(mWXSDKInstance.getContext(), locationPermissions)) {
            PermissionUtil.getInstance().requestBluetoothPermission((Activity) mUniSDKInstance.getContext(), new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isGranted, String permissionMsg) {
                    // Both branches give the manager the context and call initBLE, so setup
                    // happens even when a permission is denied; the denied branch also calls
                    // startDiscovery until its callback has reported true.
                    if (isGranted) {
                        CallbackUtil.onKeepAliveCallback("type", "获取权限成功,第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
                        zhimiBLEManager.getInstance().setContext(mWXSDKInstance.getContext());
                        zhimiBLEManager.getInstance().initBLE();
                    } else {
                        zhimiBLEManager.getInstance().setContext(mWXSDKInstance.getContext());
                        zhimiBLEManager.getInstance().initBLE();
                        if (!mHadQuanx) {
                            zhimiBLEManager.getInstance().startDiscovery(new zhimiBLEManager.QuanxianListener() {
                                @Override
                                public void onCompleted(boolean flag) {
                                    mHadQuanx = flag;
                                    CallbackUtil.onKeepAliveCallback("type", "获取权限成功,第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
                                }
                            });
                        } else {
                            CallbackUtil.onKeepAliveCallback("type", "获取权限成功，第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
                        }
                    }
                }
            });
        } else {
            CallbackUtil.onKeepAliveCallback("type", "获取权限失败，第一次运行app需重新调用一次初始化方法", zhimiBLEManager.getInstance().mDataCallback);
            // Request code 0 differs from PermissionUtil's code, so when this result is forwarded
            // PermissionUtil ignores it and no listener runs.
            EasyPermissions.requestPermissions((Activity) mWXSDKInstance.getContext(), "permissions initialize", 0, locationPermissions);
        }

    }

    @UniJSMethod
    public void readValueForCharacteristic(String characteristicUUID) {
        zhimiBLEManager.getInstance().readValueForCharacteristic(characteristicUUID);
    }

    @UniJSMethod
    public void removeNotifyValueforCharacteristic(String characteristicUUID) {
        zhimiBLEManager.getInstance().removeNotifyValueforCharacteristic(characteristicUUID);
    }

    @UniJSMethod
    public void resetReceiveIntervalTime(int millis) {
        zhimiBLEManager.getInstance().resetReceiveIntervalTime(millis);
    }

    @UniJSMethod
    public void setBLECallback(UniJSCallback callback) {
        Log.d("~~~~~~~~", "setBLECallback: ");
        zhimiBLEManager.getInstance().setDataCallback(callback);
    }

    @UniJSMethod
    public void setMTU(int value) {
        zhimiBLEManager.getInstance().setMtu(value);
    }

    @UniJSMethod
    public void setNotifyValueforCharacteristic(String characteristicUUID) {
        zhimiBLEManager.getInstance().setNotifyValueforCharacteristic(characteristicUUID);
    }

    @UniJSMethod
    public void setReceiveIntervalTime(int millis) {
        zhimiBLEManager.getInstance().setReceiveIntervalTime(millis);
    }

    @UniJSMethod
    public void setReceiveTime(int type, int timeout) {
        // Timeout and type are passed to the manager as two separate calls.
        zhimiBLEManager.getInstance().setOutTime(timeout);
        zhimiBLEManager.getInstance().setType(type);
    }

    @UniJSMethod
    public void startBluetoothDevicesDiscovery() {
        zhimiBLEManager.getInstance().startBluetoothDevicesDiscovery();
    }

    @UniJSMethod
    public void stopBluetoothDevicesDiscovery() {
        zhimiBLEManager.getInstance().stopBluetoothDevicesDiscovery();
    }

    @UniJSMethod
    public void writeValue(String characteristicUUID, boolean isHex, String value, int type) {
        zhimiBLEManager.getInstance().writeValue(characteristicUUID, isHex, value, type);
    }

    @UniJSMethod
    public void writeValueName(String characteristicUUID, boolean isHex, String value, int type, String address) {
        // Same as writeValue, but the address is passed on to the manager as well.
        zhimiBLEManager.getInstance().writeValue(characteristicUUID, isHex, value, type, address);
    }
}
