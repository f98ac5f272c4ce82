// Stand-in for the uni-app runtime's app-start hook (a host program served by no registry).
package io.dcloud.feature.uniapp;

import android.app.Application;

/**
 * The host calls onCreate at app start in the main process, onSubProcessCreate in others.
 */
public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
