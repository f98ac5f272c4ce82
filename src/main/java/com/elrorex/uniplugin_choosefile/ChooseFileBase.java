/*
 * Declares an abstract class that has no fields, methods or behavior of its own.
 */
package com.elrorex.uniplugin_choosefile;

abstract public class ChooseFileBase {
}
