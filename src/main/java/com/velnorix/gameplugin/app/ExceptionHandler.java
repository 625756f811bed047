/*
 * A single process-wide instance becomes the default uncaught-exception handler once init runs.
 * After that, every uncaught throwable starts a new CrashLogThread, which is given this handler
 * and the throwable.
 */
package com.velnorix.gameplugin.app;

import android.content.Context;

/**
 * 全局未捕获异常处理：把异常交给 CrashLogThread 输出日志
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "ExceptionHandler";

    private static final ExceptionHandler instance = new ExceptionHandler();

    private ExceptionHandler() {
    }

    public static ExceptionHandler getInstance() {
        return instance;
    }

    /**
     * Replaces whatever default handler was set before; calling init again just sets the same
     * instance.
     */
    public void init(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        new CrashLogThread(this, throwable).start();
    }
}
