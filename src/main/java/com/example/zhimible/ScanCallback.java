/*
 * Callback for one scan result: name, signal strength, device id.
 */
package com.example.zhimible;

interface ScanCallback {
    void callback(String name, int rssi, String deviceId);
}
