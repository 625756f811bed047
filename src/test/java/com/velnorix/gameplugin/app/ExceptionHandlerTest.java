/*
 * Checks that after init an uncaught exception passed to the default handler ends up as an ERROR
 * log under ExceptionHandler.TAG carrying that same throwable. The test polls because the entry is
 * written by a separate crash-log thread, not during the uncaughtException call.
 */
package com.velnorix.gameplugin.app;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    @Test
    public void uncaughtExceptionIsLoggedByTheCrashLogThread() {
        ExceptionHandler.getInstance().init(RuntimeEnvironment.getApplication());
        RuntimeException crash = new RuntimeException("boom");
        // The handler is invoked directly rather than by throwing, so the test thread keeps
        // running and can poll for the log.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Looping.until(() -> ShadowLog.getLogsForTag(ExceptionHandler.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.throwable == crash));
    }
}
