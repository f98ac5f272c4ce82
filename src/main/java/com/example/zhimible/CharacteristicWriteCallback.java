/*
 * Callback taking a characteristic id, an error message and a boolean result.
 */
package com.example.zhimible;

interface CharacteristicWriteCallback {
    void callback(String characteristicId, String errMsg, boolean result);
}
