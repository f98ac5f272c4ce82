// Stand-in for iFlytek AIKit's result listener (an on-device wake-word engine, not served here).
package com.iflytek.aikit.core;

public interface AiListener {
    void onResult(AiHandle handle, String text);
}
