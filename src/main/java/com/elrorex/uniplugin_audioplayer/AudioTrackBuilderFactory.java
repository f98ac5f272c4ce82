/*
 * Supplies a new AudioTrack.Builder for AudioPlayer on API 23 and above.
 */
package com.elrorex.uniplugin_audioplayer;

import android.media.AudioTrack;

public abstract class AudioTrackBuilderFactory {
    public static AudioTrack.Builder newBuilder() {
        return new AudioTrack.Builder();
    }
}
