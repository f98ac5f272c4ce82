package com.elrorex.uniplugin_permission;

public final class R {
    private R(){}
}
