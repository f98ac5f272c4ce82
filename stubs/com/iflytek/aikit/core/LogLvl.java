// Stand-in for iFlytek AIKit's log levels (an on-device wake-word engine, not served here).
package com.iflytek.aikit.core;

public enum LogLvl {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
