package com.elrorex.uniplugin_audioplayer;

public final class R {
    private R() {
        // Empty constructor to prevent instantiation
    }
}
