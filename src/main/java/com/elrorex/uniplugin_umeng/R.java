package com.elrorex.uniplugin_umeng;

public final class R {
  private R() {}
}
