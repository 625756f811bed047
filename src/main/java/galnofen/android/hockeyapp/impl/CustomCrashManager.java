/*
 * Two halves share the folder in Constants.FILES_PATH: ExceptionHandler writes one report file per
 * uncaught exception, and a later register reads each report, submits it and deletes it on
 * success. register also installs the handler as the process default, chaining to whatever handler
 * was there before. Calling register again only swaps the listener, so handlers never stack.
 * Reports are written and read as UTF-8.
 */
package galnofen.android.hockeyapp.impl;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

import galnofen.android.util.Logger;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * HockeyApp's crash manager, run from the folder Constants.FILES_PATH names: an uncaught exception
 * is saved there as a ".stacktrace" file, and the next register hands the saved files to HockeyApp
 * for the app id (when the listener allows it) and deletes those it took.
 */
public class CustomCrashManager {
    private static final Logger log = new Logger(CustomCrashManager.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static void register(Context context, String url, String appId, CrashManagerListener listener) {
        File[] stackTraces = searchForStackTraces();
        // Nothing is read or sent unless the listener agrees; otherwise the files stay for a later
        // call.
        if (stackTraces.length > 0 && listener.shouldAutoUploadCrashes()) {
            for (File stackTrace : stackTraces) {
                try {
                    // The whole file is read into one array of its length; readFully throws if
                    // fewer bytes arrive.
                    byte[] report = new byte[(int) stackTrace.length()];
                    DataInputStream in = new DataInputStream(new FileInputStream(stackTrace));
                    in.readFully(report);
                    in.close();
                    // A report is deleted only when submission succeeds, so a failed upload is
                    // tried again on the next register.
                    if (CrashManager.submitStackTrace(url, appId, new String(report, UTF8))) {
                        stackTrace.delete();
                    }
                } catch (IOException e) {
                    // A failure on one file skips only that file.
                    log.w(e);
                }
            }
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Re-registering keeps the installed handler and the one it chains to, updating just the
        // listener; wrapping again would save each crash twice.
        if (current instanceof ExceptionHandler) {
            ((ExceptionHandler) current).listener = listener;
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, listener));
        }
    }

    private static File[] searchForStackTraces() {
        File[] found = Constants.FILES_PATH == null ? null : new File(Constants.FILES_PATH).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        });
        // A null path, a missing folder or a listing error gives an empty array, so register can
        // loop without a null check.
        return found == null ? new File[0] : found;
    }

    /**
     * Saves the exception, then passes it on to the handler it replaced unless the listener says to
     * ignore that one.
     */
    static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;
        /**
         * Volatile because register may replace it from a thread other than the one that crashes.
         */
        private volatile CrashManagerListener listener;

        ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, CrashManagerListener listener) {
            this.defaultHandler = defaultHandler;
            this.listener = listener;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            StringWriter report = new StringWriter();
            PrintWriter writer = new PrintWriter(report);
            // The report holds package, version and date lines, a blank line, then the full stack
            // trace.
            writer.println("Package: " + Constants.APP_PACKAGE);
            writer.println("Version: " + Constants.APP_VERSION);
            writer.println("Date: " + new Date());
            writer.println();
            exception.printStackTrace(writer);
            writer.flush();
            try {
                // mkdirs covers a crash before the folder exists; any failure to save is logged
                // and the crash still reaches the chained handler.
                new File(Constants.FILES_PATH).mkdirs();
                // A random UUID name keeps reports from overwriting one another.
                FileOutputStream out = new FileOutputStream(new File(Constants.FILES_PATH, UUID.randomUUID() + ".stacktrace"));
                out.write(report.toString().getBytes(UTF8));
                out.close();
            } catch (Exception e) {
                log.e(e);
            }
            // The report is saved first because the chained handler may end the process; with no
            // earlier handler, or when the listener says to ignore it, the method just returns.
            if (defaultHandler != null && !listener.ignoreDefaultHandler()) {
                defaultHandler.uncaughtException(thread, exception);
            }
        }
    }
}
