/*
 * Callback taking one boolean for a connection state change.
 */
package com.example.zhimible;

interface ConnectionStateChangeCallback {
    void callback(boolean result);
}
