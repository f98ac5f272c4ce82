package com.example.zhimible;

interface ScanCallback {
    void callback(String code, int type, String message);
}
