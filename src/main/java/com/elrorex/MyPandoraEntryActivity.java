package com.elrorex;

import io.dcloud.PandoraEntryActivity;

/**
 * The app's entry activity: the host's page activity, opened once the agreement is accepted.
 */
public class MyPandoraEntryActivity extends PandoraEntryActivity {
}
