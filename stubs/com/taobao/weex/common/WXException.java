// Stand-in for the uni-app runtime's exception type (a host program served by no registry).
package com.taobao.weex.common;

public class WXException extends Exception {
    public WXException(String message) {
        super(message);
    }
}
