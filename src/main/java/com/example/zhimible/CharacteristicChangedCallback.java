/*
 * Receives changed characteristic bytes as hex and as text, with the device address.
 */
package com.example.zhimible;

interface CharacteristicChangedCallback {
    void callback(String hex,String normal,String deviceId);
}
