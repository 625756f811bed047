/*
 * init must run before an uncaught exception arrives, because the handler reads the static context
 * init sets. The logging settings are static and volatile, so any thread may change them and
 * whichever thread crashes reads the latest value. Recording is best effort: any failure is logged
 * and swallowed, so the previous handler still receives the exception. Logcat lines come from
 * running the logcat command and collecting its output.
 */
package galnofen.android.crashreport.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.util.Logger;

/**
 * Catches uncaught exceptions: it records the crash in the preferences "crashReport" (the flag
 * "previousCrashDetect", read by the crash report plugin at the next run, and the stack trace,
 * with the last logcat lines when logging is on and READ_LOGS is granted), then hands the
 * exception on to the handler it replaced.
 */
public class CrashReport implements Thread.UncaughtExceptionHandler {
    private static final Logger log = new Logger(CrashReport.class);

    /**
     * Static, so the single installed handler always sees the context from the latest init.
     */
    private static volatile GalnofenContext galnofenContext;
    private static volatile boolean logging = false;
    /**
     * How many of the most recent log lines to request, passed to logcat as -t.
     */
    private static volatile int logSize = 1000;
    private static volatile String filter = " GALNOFEN:V *:S";

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashReport(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the handler in front of the current default one, unless it is there already.
     */
    public static void init(GalnofenContext context, GalnofenServices services) {
        galnofenContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A repeated init only refreshes the context. Without this check, a second CrashReport
        // would wrap the first and record each crash twice.
        if (!(current instanceof CrashReport)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReport(current));
        }
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    public static void setLogSize(int size) {
        logSize = size;
    }

    /**
     * A logcat filter spec such as " GALNOFEN:V *:S".
     */
    public static void setFilter(String logFilter) {
        filter = logFilter;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Context context = galnofenContext.getContext();
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            SharedPreferences.Editor edit = context.getSharedPreferences("crashReport", Context.MODE_PRIVATE).edit();
            edit.putBoolean("previousCrashDetect", true);
            edit.putString("stackTrace", stackTrace.toString());
            // Logcat is read only when logging is on and the permission check passes; otherwise
            // only the flag and the trace are saved.
            if (logging && context.checkCallingOrSelfPermission("android.permission.READ_LOGS") == PackageManager.PERMISSION_GRANTED) {
                edit.putString("logcat", readLogcat());
            }
            // commit writes synchronously, so the record is on disk before the previous handler
            // runs.
            edit.commit();
        } catch (Throwable t) {
            log.e(t);
        }
        // With no earlier handler, handling ends here once the crash is recorded.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }

    private static String readLogcat() {
        StringBuilder lines = new StringBuilder();
        try {
            // With logSize 1000 and the default filter, the command is logcat -d -v time -t 1000
            // GALNOFEN:V *:S; -d makes logcat dump and exit, so reading stops at the end of its
            // output.
            List<String> command = new ArrayList<String>(Arrays.asList("logcat", "-d", "-v", "time", "-t", String.valueOf(logSize)));
            if (filter.trim().length() > 0) {
                // Trimmed and then split on whitespace, so each filter spec becomes its own
                // argument and the leading space adds no empty one. A blank filter adds nothing.
                command.addAll(Arrays.asList(filter.trim().split("\\s+")));
            }
            // Error output is merged into standard output, so one reader drains both streams.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.append(line).append('\n');
            }
            reader.close();
        } catch (Exception e) {
            // On failure, the lines read so far are still returned.
            log.w(e);
        }
        return lines.toString();
    }
}
