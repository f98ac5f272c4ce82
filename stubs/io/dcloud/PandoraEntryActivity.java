// Stand-in for the uni-app runtime's page activity (a host program served by no registry).
package io.dcloud;

import android.app.Activity;

/**
 * Hosts the app's pages.
 */
public class PandoraEntryActivity extends Activity {
}
