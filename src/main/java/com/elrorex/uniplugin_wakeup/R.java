package com.elrorex.uniplugin_wakeup;

public final class R {
  private R() {}
}
