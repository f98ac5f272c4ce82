/*
 * Declares an abstract class that has no fields, methods or behavior of its own.
 */
package com.elrorex.uniplugin_audioplayer;

public abstract class AudioPlayerHelper {
}
