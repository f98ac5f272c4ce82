/*
 * Package-private callback that receives a text result through onText.
 */
package com.elrorex.uniplugin_wakeup;

interface ResultListener {
    void onText(String text);
}
