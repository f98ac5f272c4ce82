// Stand-in for the uni-app runtime's script callback (a host program served by no registry).
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
