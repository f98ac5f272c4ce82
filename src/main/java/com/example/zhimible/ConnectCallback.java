/*
 * Callback taking a connect result flag and an integer error code.
 */
package com.example.zhimible;

interface ConnectCallback {
    void callback(boolean result, int errorCode);
}
