// Stand-in for the uni-app runtime's launcher activity (a host program served by no registry).
package io.dcloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the page activity io.dcloud.PandoraEntryActivity through its own startActivity, then
 * finishes.
 */
public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), "io.dcloud.PandoraEntryActivity"));
        startActivity(intent);
        finish();
    }
}
