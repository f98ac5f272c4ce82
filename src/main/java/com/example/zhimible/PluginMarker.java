/*
 * Empty abstract class with no members; subclasses inherit nothing.
 */
package com.example.zhimible;

public abstract class PluginMarker {
}
