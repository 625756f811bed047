// Stand-in for the HockeyApp SDK's crash manager (HockeyApp's crash service, plain): it takes the
// crash reports it is given for an app and records them, as the service would receive them.
package net.hockeyapp.android;

import java.util.ArrayList;
import java.util.List;

public class CrashManager {
    /** One crash report as the service got it. */
    public static final class Report {
        public final String url;
        public final String appIdentifier;
        public final String stackTrace;

        Report(String url, String appIdentifier, String stackTrace) {
            this.url = url;
            this.appIdentifier = appIdentifier;
            this.stackTrace = stackTrace;
        }
    }

    private static final List<Report> received = new ArrayList<Report>();

    /** Sends one crash report to the service at url for the app; true once it is taken. */
    public static synchronized boolean submitStackTrace(String url, String appIdentifier, String stackTrace) {
        // Only keeps the report in memory and always answers true; HockeyApp uploads crash reports
        // to its server.
        received.add(new Report(url, appIdentifier, stackTrace));
        return true;
    }

    /** Stand-in only: the reports received so far. */
    public static synchronized List<Report> received() {
        return new ArrayList<Report>(received);
    }
}
