// Stand-in for VasDolly's channel reader (not served here). The real one reads a channel written
// into a signed APK's signing block; no such APK exists here, so there is never a channel.
package com.tencent.vasdolly.helper;

import android.content.Context;

public class ChannelReaderUtil {
    public static String getChannel(Context context) {
        return null;
    }
}
