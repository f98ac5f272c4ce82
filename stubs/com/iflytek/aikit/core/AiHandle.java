// Stand-in for iFlytek AIKit's session handle (an on-device wake-word engine, not served here).
package com.iflytek.aikit.core;

public final class AiHandle {
    final String ability;
    volatile boolean open = true;

    AiHandle(String ability) {
        this.ability = ability;
    }
}
