package com.elrorex.uniplugin_choosefile;

public final class R {
    private R(){}
}
