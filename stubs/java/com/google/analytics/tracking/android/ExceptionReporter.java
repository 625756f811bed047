// Stand-in for Google Analytics v2's crash reporter (com.google.analytics.tracking.android.ExceptionReporter):
// it sends an uncaught exception as a hit, then hands it on to the handler it replaced.
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Here the hit is only logged; Google Analytics' reporter also dispatches it through the
        // service manager before handing the exception on.
        tracker.send("exception " + exception);
        if (original != null) {
            original.uncaughtException(thread, exception);
        }
    }
}
