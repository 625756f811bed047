/*
 * Gives tests one place to read and reset the SDK's static fields: forget and end are for use
 * between tests, and skippable and reporting are for assertions.
 */
package com.jirbo.adcolony;

import standin.AdColonyServer;
import testutil.Looping;

/** Tests' hold on the AdColony SDK's static state, which outlives a test in the JVM. */
public final class AdColonyState {
    private AdColonyState() {
    }

    /** Forgets an earlier test's configure, as a new process would, so that the next caller configures again. */
    public static void forget() {
        AdColony.configured = false;
    }

    /** Whether the app info that configured AdColony let videos be skipped. */
    public static boolean skippable() {
        return AdColony.skippable;
    }

    /** Whether queued tracking calls are on their way. */
    public static boolean reporting() {
        return ReportingManager.submitting_entries;
    }

    /** Ends the session as the host's finish does, and waits for the SDK's threads to end it. */
    public static void end() {
        // If the SDK was never configured there is no session to end, so tearDown returns at once.
        if (!AdColony.configured) {
            return;
        }
        // Read before finish, because ending waits for the server to record one more session only
        // when analytics is active.
        boolean reports = Analytics.instance.active;
        int sessions = AdColonyServer.sessions.size();
        AdColony.activity().finish();
        Looping.until(() -> !StateManager.loaded && !AdColony.adManager().refreshing && !ReportingManager.submitting_entries
                && (!reports || AdColonyServer.sessions.size() > sessions));
    }
}
