// Stand-in for the uni-app runtime's script callback (a host program served by no registry).
package com.taobao.weex.bridge;

/**
 * invoke answers once and releases the callback; invokeAndKeepAlive keeps it for more answers.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
