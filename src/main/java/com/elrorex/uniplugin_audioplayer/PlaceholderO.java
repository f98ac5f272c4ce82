/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.elrorex.uniplugin_audioplayer;

public abstract class PlaceholderO {
}
